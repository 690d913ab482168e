/*
 * Records the user, user attributes, events and app status only on the in-memory default instance,
 * whereas the real MoEngage SDK also sends them to MoEngage's servers.
 */
package com.moengage.core.analytics;

import android.content.Context;

import com.moengage.core.MoEngage;
import com.moengage.core.Properties;
import com.moengage.core.model.AppStatus;
import com.moengage.core.model.UserGender;

import java.util.Date;

/**
 * Stand-in for the MoEngage SDK: records the user, the user's attributes, events and the app
 * status on the default instance. Calls made before the SDK is initialised are ignored.
 */
public class MoEAnalyticsHelper {
    public static final MoEAnalyticsHelper INSTANCE = new MoEAnalyticsHelper();

    public void identifyUser(Context context, String uniqueId) {
        MoEngage.withDefaultInstance(moEngage -> moEngage.setUniqueId(uniqueId));
    }

    public void trackEvent(Context context, String eventName, Properties properties) {
        MoEngage.withDefaultInstance(moEngage -> moEngage.addEvent(eventName, properties));
    }

    public void setAppStatus(Context context, AppStatus appStatus) {
        MoEngage.withDefaultInstance(moEngage -> moEngage.setAppStatus(appStatus));
    }

    public void setUserAttribute(Context context, String name, Object value) {
        MoEngage.withDefaultInstance(moEngage -> moEngage.getUserAttributes().put(name, value));
    }

    public void setEmailId(Context context, String value) {
        setUserAttribute(context, "email", value);
    }

    public void setMobileNumber(Context context, String value) {
        setUserAttribute(context, "mobile", value);
    }

    public void setFirstName(Context context, String value) {
        setUserAttribute(context, "first_name", value);
    }

    public void setLastName(Context context, String value) {
        setUserAttribute(context, "last_name", value);
    }

    public void setGender(Context context, UserGender gender) {
        setUserAttribute(context, "gender", gender);
    }

    public void setBirthDate(Context context, Date birthDate) {
        setUserAttribute(context, "birthday", birthDate);
    }
}
