package com.moengage.core;

import android.app.Application;

import com.moengage.core.config.FcmConfig;
import com.moengage.core.config.NotificationConfig;
import com.moengage.core.model.AppStatus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the MoEngage SDK, which no registry here serves. It does the SDK's local part only:
 * the default instance keeps the app id it was built with, the identified user, the user's
 * attributes, the tracked events, the app status, the push token and the push payloads handed to
 * it. Nothing is sent anywhere.
 */
public class MoEngage {
    private static MoEngage defaultInstance;

    private final Builder builder;
    private String uniqueId;
    private final Map<String, Object> userAttributes = new LinkedHashMap<>();
    private final List<Map.Entry<String, Properties>> events = new ArrayList<>();
    private AppStatus appStatus;
    private String pushToken;
    private final List<Map<String, String>> pushPayloads = new ArrayList<>();

    private MoEngage(Builder builder) {
        this.builder = builder;
    }

    public static void initialiseDefaultInstance(MoEngage moEngage) {
        defaultInstance = moEngage;
    }

    /** Null until initialiseDefaultInstance. */
    public static MoEngage getDefaultInstance() {
        return defaultInstance;
    }

    /** Runs the action on the default instance; calls made before initialisation are ignored. */
    public static void withDefaultInstance(Consumer<MoEngage> action) {
        if (defaultInstance != null) {
            action.accept(defaultInstance);
        }
    }

    public String getAppId() {
        return builder.appId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    public List<Map.Entry<String, Properties>> getEvents() {
        return events;
    }

    public void addEvent(String name, Properties properties) {
        events.add(new AbstractMap.SimpleEntry<>(name, properties));
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(AppStatus appStatus) {
        this.appStatus = appStatus;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public List<Map<String, String>> getPushPayloads() {
        return pushPayloads;
    }

    /** Forgets the user: their id, attributes and events. */
    public void logout() {
        uniqueId = null;
        userAttributes.clear();
        events.clear();
    }

    public static class Builder {
        private final String appId;

        public Builder(Application application, String appId, DataCenter dataCenter) {
            this.appId = appId;
        }

        public Builder configureNotificationMetaData(NotificationConfig notificationConfig) {
            return this;
        }

        public Builder configureFcm(FcmConfig fcmConfig) {
            return this;
        }

        public MoEngage build() {
            return new MoEngage(this);
        }
    }
}
