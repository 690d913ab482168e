/*
 * Applies a JSON payload to MoEngage. An optional id first identifies the user. Then type decides
 * whether name and value are tracked as an event with properties, or whether the entries of value
 * are stored as user attributes. All failures are caught and logged, so a bad payload never
 * reaches the caller.
 */
package com.cyvoria.kfc.util;

import android.content.Context;
import android.util.Log;

import com.moengage.core.Properties;
import com.moengage.core.analytics.MoEAnalyticsHelper;
import com.moengage.core.model.UserGender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoEngageHelper {

    private static final String TAG = MoEngageHelper.class.getSimpleName();
    public static void processMoEngagePayload(Context context, String jsonString){
        try {
            Log.d(TAG, "processMoEngagePayload jsonString: "+jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            Log.d(TAG, "processMoEngagePayload jsonObject: "+jsonObject);

            // Runs before type and name are read, so a payload holding only id still identifies
            // the user, even though the required-field lookup below then throws and is logged.
            if (jsonObject.has("id")) {
                String moEngageUserID = jsonObject.optString("id", "").trim();
                if (!moEngageUserID.isEmpty()) {
                    Log.d(TAG, "moEngageUserID is "+moEngageUserID);
                    MoEAnalyticsHelper.INSTANCE.identifyUser(context, moEngageUserID);
                    Utility.updateInstallDateAndDeviceAttributes(context);
                }
            }
            // Both fields are required; a missing one throws JSONException, which skips the event
            // or attribute step.
            String type = jsonObject.getString("type");
            String key = jsonObject.getString("name");

            // Substring match, so a type such as custom_event also qualifies. Event is tested
            // first, so a type containing both words is treated as an event.
            if(type.contains("event")){
                JSONObject params = jsonObject.optJSONObject("value");
                // Without a value object, no event is tracked at all.
                if (params != null) {

                    Properties properties = buildPropertiesFromJson(params);
                    MoEAnalyticsHelper.INSTANCE.trackEvent(context, key, properties);
                    Log.d(TAG, "======= MoEngage logCustomEvent =======");
                    Log.d(TAG, "Key: " + key);
                    Log.d(TAG, "Params: " + params);
                    Log.d(TAG, "Properties: " + properties);
                    Log.d(TAG, "==========================");
                }
            }
            else if(type.contains("attribute")){
                setUserAttributes(context, jsonObject.optJSONObject("value"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing jsonString or adding event", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
        }
    }
    /**
     * Each value is read as a string and trimmed, and blank values are skipped, so no setter is
     * called for them. Known keys go to dedicated setters, and every other key becomes a custom
     * string attribute. A null list does nothing.
     */
    private static void setUserAttributes(Context context, JSONObject attributeList) {
        Log.d(TAG, "setUserAttributes: "+attributeList);
        if (attributeList != null) {
            Iterator<String> keys = attributeList.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = attributeList.optString(key, "").trim();

                if (value.isEmpty()) continue;

                switch (key) {
                    case "email":
                        MoEAnalyticsHelper.INSTANCE.setEmailId(context, value);
                        Log.d(TAG, "email value: "+value);
                        break;
                    case "mobile":
                        MoEAnalyticsHelper.INSTANCE.setMobileNumber(context, value);
                        Log.d(TAG, "mobile value: "+value);
                        break;
                    case "firstName":
                        MoEAnalyticsHelper.INSTANCE.setFirstName(context, value);
                        Log.d(TAG, "firstName value: "+value);
                        break;
                    case "lastName":
                        MoEAnalyticsHelper.INSTANCE.setLastName(context, value);
                        Log.d(TAG, "lastName value: "+value);
                        break;
                    case "gender":
                        MoEAnalyticsHelper.INSTANCE.setGender(context, getUserGender(value));
                        Log.d(TAG, "gender value: "+value);
                        break;
                    case "birthday":
                        Date birthDate = parseDate(value);
                        Log.d(TAG, "birthday value: "+value);
                        Log.d(TAG, "birthDate value: "+birthDate);
                        if (birthDate != null) {
                            MoEAnalyticsHelper.INSTANCE.setBirthDate(context, birthDate);
                        }
                        break;
                    default:
                        Log.d(TAG, "custom attributes : " + key + ", value: " + value);
                        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, key, value);
                        break;
                }
            }
        }
    }

    /**
     * Parses yyyy-MM-dd as local midnight. The default format is lenient, so 2000-13-01 rolls over
     * to 1 January 2001 instead of failing. Only unparseable text returns null, which makes the
     * caller skip the birthday.
     */
    private static Date parseDate(String dateString) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Invalid birth date format: " + dateString, e);
            return null;
        }
    }

    /**
     * Case-insensitive; anything other than male or female, including M or F, maps to OTHER.
     */
    private static UserGender getUserGender(String genderString) {
        if (genderString.equalsIgnoreCase("male")) {
            return UserGender.MALE;
        } else if (genderString.equalsIgnoreCase("female")) {
            return UserGender.FEMALE;
        } else {
            return UserGender.OTHER;
        }
    }

    /**
     * Nested objects and arrays are added with their JSON types, and other values are added as
     * they are. If any step throws, a raw_value attribute holding the whole object as text is
     * added, while attributes added before the failure remain.
     */
    private static Properties buildPropertiesFromJson(JSONObject json) {
        Properties properties = new Properties();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    properties.addAttribute(key, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    properties.addAttribute(key, (JSONArray) value);
                } else {
                    properties.addAttribute(key, value);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error building properties from JSON, falling back to string serialization", e);
            try {
                properties.addAttribute("raw_value", json.toString());
            } catch (Exception ignored) { }
        }
        return properties;
    }
}
