/*
 * Turns a JSON string naming an analytics event into an App Events log call. The event field
 * selects purchase or add-to-cart, and the matching method copies the other fields into a
 * parameter Bundle, passing value as the event's amount. Parse errors, missing fields and unknown
 * events are only logged, never thrown.
 */
package com.cyvoria.kfc.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

    private static final String TAG = FacebookHelper.class.getSimpleName();

    public static void logFacebookAnalytics(Context context, String jsonString){
        try {
            Log.e(TAG, jsonString);

            JSONObject jsonObject = new JSONObject(jsonString);
            String event = jsonObject.getString("event");

            // Lower-cased so that Purchase or ADD_TO_CART also match; the log keeps the original
            // spelling.
            String eventName = event.toLowerCase();
            switch (eventName) {
                case "purchase":
                    logPurchaseEvent(context, jsonObject);
                    break;
                case "add_to_cart":
                    logAddToCartEvent(context, jsonObject);
                    break;
                default:
                    Log.e(TAG, "Unknown event: " + event);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing jsonString or adding event", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
        }
    }
    /**
     * description, contentType, currency, numberOfItems and value are all required, and the first
     * missing one throws before anything is logged. getInt truncates, so numberOfItems 2.7 becomes
     * 2, and getDouble also accepts a numeric string such as "12.5".
     */
    private static void logPurchaseEvent(Context context, JSONObject jsonObject) {
        try {
            Bundle params = new Bundle();
            params.putString("fb_description", jsonObject.getString("description"));
            params.putString("fb_content_type", jsonObject.getString("contentType"));
            params.putString("fb_currency", jsonObject.getString("currency"));
            params.putInt("fb_num_items", jsonObject.getInt("numberOfItems"));

            double value = jsonObject.getDouble("value");
            AppEventsLogger.newLogger(context).logEvent("fb_mobile_purchase", value, params);
            Log.d("fb_mobile_purchase", new Gson().toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, "Error : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error : ", e);
        }
    }

    /**
     * Same pattern as logPurchaseEvent, except that contentType is optional and contentId is
     * required in place of numberOfItems.
     */
    public static void logAddToCartEvent(Context context, JSONObject jsonObject) {
        try {
            Bundle params = new Bundle();
            params.putString("fb_description", jsonObject.getString("description"));
            if (jsonObject.has("contentType")) {
                params.putString("fb_content_type", jsonObject.getString("contentType"));
            }
            params.putString("fb_currency", jsonObject.getString("currency"));
            params.putString("fb_content_id", jsonObject.getString("contentId"));

            double value = jsonObject.getDouble("value");
            AppEventsLogger.newLogger(context).logEvent("fb_mobile_add_to_cart", value, params);
            Log.d("fb_mobile_add_to_cart", new Gson().toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, "Error : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error : ", e);
        }
    }
}
