/*
 * Turns a JSON event description, passed in as a string, into a Firebase Analytics event.
 * logFirebaseEvent parses the string, sets the analytics user id when one is given, and then picks
 * one private handler by the case-insensitive "event" value. Each handler copies a fixed set of
 * keys from the JSON into a Bundle, turns any "items" array into an array of per-item Bundles
 * through getItemBundle or getItemBundleWithQuantity, and calls logEvent. The analytics instance
 * lives in a static field that logFirebaseEvent assigns before dispatch, and every handler reads
 * it from there. A missing or mistyped key throws JSONException, which stops that event before
 * logEvent and ends in a debug log entry instead of reaching the caller.
 */
package com.cyvoria.kfc.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper. All calls, from any thread, share the single analytics field below, and each
 * call overwrites it.
 */
public class FirebaseHelper {
    private static final String TAG = "FirebaseHelper";
    /**
     * Set on every logFirebaseEvent call and read by every handler. The handlers are private and
     * reached only through logFirebaseEvent, so it is assigned before they use it. A later call
     * with a different instance replaces it for all later events.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Entry point. data must be JSON object text with at least an "event" string. For example,
     * {"event":"LOGIN","user_id":"u1","method":"email","logged_in_status":"true"} sets the user id
     * to u1 and then routes to logEventLogin, because the match ignores case. Returns nothing and
     * never throws: parse errors, missing keys and handler failures are all caught below.
     */
    public static void logFirebaseEvent (FirebaseAnalytics firebaseAnalytics, String data) {
        try {
            // Stored first so that the user id call and the chosen handler both use this instance.
            mFirebaseAnalytics = firebaseAnalytics;

            // Text that is not a JSON object throws here, and the call ends in the catch block
            // with nothing sent.
            JSONObject jsonObject = new JSONObject(data);

            // user_id is optional at this level. When present, the user id is set before the event
            // is routed, so it stays set even if the event itself later fails on a missing key.
            if(jsonObject.has("user_id")){
                String user_id = jsonObject.getString("user_id");
                mFirebaseAnalytics.setUserId(user_id);
                Log.d(TAG, "setting userId"+jsonObject.getString("user_id"));
            }

            // A missing "event" key throws here, after any user id has already been applied.
            String event_name = jsonObject.getString("event");

            // Each branch compares the whole name, so "sign_up" and "sign_up_started" cannot
            // shadow one another and branch order does not matter. A name that matches no branch
            // falls through silently: no event is sent and nothing is logged.
            if(event_name != null && event_name.equalsIgnoreCase("login")){
                logEventLogin(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("view_item")){
                logEventViewItem(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("add_to_cart")){
                logEventAddToCart(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("begin_checkout")){
                logEventBeginCheckout(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("purchase")){
                logEventPurchase(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("page_view")){
                logEventPageView(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("localise_start")){
                logEventLocaliseStart(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("localise_success")){
                logEventLocaliseSuccess(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("popup_view")){
                logEventPopupView(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("order_later")){
                logEventOrderLater(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("edit_cart_item")){
                logEventEditCartItem(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("find_a_store")){
                logEventFindAStore(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("change_store")){
                logEventChangeStore(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("select_order_type")){
                logEventSelectOrderType(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("select_promotion")){
                logEventSelectPromotion(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("sign_up_started")){
                logEventSignUpStarted(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("sign_up")){
                logEventSignUp(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("transaction_fail")){
                logEventTransactionFail(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("login_step")){
                logEventLoginStep(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("login_start")){
                logEventLoginStart(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("remove_from_cart")){
                logEventRemoveFromCart(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("select_item")){
                logEventSelectItem(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("sign_up_step")){
                logEventSignUpStep(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("view_promotion")){
                logEventViewPromotion(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("view_cart")){
                logEventViewCart(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("add_shipping_info")){
                logEventAddShippingInfo(jsonObject);
            }else if(event_name != null && event_name.equalsIgnoreCase("add_payment_info")){
                logEventAddPaymentInfo(jsonObject);
            }

        }catch (Exception ex){
            // Only a debug log, so this message is the sole trace of a dropped event.
            Log.d(TAG, "logFirebaseEvent: " + ex);
        }
    }

    /**
     * Payment info with two-level input. store_name, store_id, kiosk_id, occasion and user_status
     * sit at the top level, while value, coupon, currency, payment_type and items come from the
     * nested "ecommerce" object. All of these keys are required; the first missing one throws and
     * no event is sent.
     */
    private static void logEventAddPaymentInfo(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));
        bundle.putString("occasion", jsonObject.getString("occasion"));
        bundle.putString("user_status", jsonObject.getString("user_status"));

        // Throws if "ecommerce" is absent or is not an object.
        JSONObject ecommerce = jsonObject.getJSONObject("ecommerce");

        // getDouble also accepts a numeric string, so "value":"12.50" is stored as 12.5.
        bundle.putDouble("value", ecommerce.getDouble("value"));
        bundle.putString("coupon", ecommerce.getString("coupon"));
        bundle.putString("currency", ecommerce.getString("currency"));
        bundle.putString("payment_type", ecommerce.getString("payment_type"));

        // Logged before items are read, so this line still appears when a later item key is
        // missing and the event is dropped.
        Log.d(TAG, "ecommerce logEventAddPaymentInfo --> " + new Gson().toJson(ecommerce));

        // items is required inside ecommerce. An empty array passes but leaves the bundle without
        // an "items" entry.
        JSONArray items = ecommerce.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                // Quantity is mandatory for every item here, and one item without it stops the
                // whole event.
                parcelableBundle[i] = getItemBundleWithQuantity(items.getJSONObject(i));
            }
            // Each element is a Bundle, which is Parcelable, so the item bundles go in as one
            // array under "items".
            bundle.putParcelableArray ("items", parcelableBundle);
        }


        // Reached only after every key above was read without error.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle);

        Log.d(TAG,"ADD_PAYMENT_INFO " + new Gson().toJson(bundle));
    }

    /**
     * Same layout and rules as add_payment_info, minus payment_type. Store and user fields sit at
     * the top level, while value, coupon, currency and items sit inside "ecommerce".
     */
    private static void logEventAddShippingInfo(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));
        bundle.putString("occasion", jsonObject.getString("occasion"));
        bundle.putString("user_status", jsonObject.getString("user_status"));

        JSONObject ecommerce = jsonObject.getJSONObject("ecommerce");

        bundle.putDouble("value", ecommerce.getDouble("value"));
        bundle.putString("coupon", ecommerce.getString("coupon"));
        bundle.putString("currency", ecommerce.getString("currency"));

        Log.d(TAG, "ecommerce logEventAddShippingInfo --> " + new Gson().toJson(ecommerce));

        // An empty array is accepted and simply leaves "items" out of the event.
        JSONArray items = ecommerce.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                // Every item needs a quantity, as with payment info.
                parcelableBundle[i] = getItemBundleWithQuantity(items.getJSONObject(i));
            }
            bundle.putParcelableArray ("items", parcelableBundle);
        }


        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_SHIPPING_INFO, bundle);

        Log.d(TAG,"ADD_SHIPPING_INFO " + new Gson().toJson(bundle));
    }

    /**
     * Flat input: store fields, currency, value and items all sit at the top level, unlike the two
     * ecommerce-nested handlers above. Items go through getItemBundleWithQuantity, so each one
     * needs a quantity.
     */
    private static void logEventViewCart(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));
        bundle.putString("currency", jsonObject.getString("currency"));
        // value must be a number or a numeric string, or JSONException drops the event.
        bundle.putDouble("value",jsonObject.getDouble("value"));

        JSONArray items = jsonObject.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundleWithQuantity(items.getJSONObject(i));
            }
            bundle.putParcelableArray ("items", parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_CART, bundle);

        Log.d(TAG,"VIEW_CART " + new Gson().toJson(bundle));
    }

    /**
     * Promotion view. Promotion id and name are read with literal JSON keys but written under the
     * library's promotion parameter keys. Items use getItemBundle, so quantity is optional per
     * item.
     */
    private static void logEventViewPromotion(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.PROMOTION_ID, jsonObject.getString("promotion_id"));
        bundle.putDouble("value",jsonObject.getDouble("value"));
        bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, jsonObject.getString("promotion_name"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        // Required even for a promotion with no items; an empty array sends none.
        JSONArray items = jsonObject.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundle(items.getJSONObject(i));
            }
            bundle.putParcelableArray ("items", parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_PROMOTION, bundle);

        Log.d(TAG,"view_promotion " + new Gson().toJson(bundle));
    }

    /**
     * Custom event name sign_up_step with string fields only. step_number is read with getString,
     * which in Android's org.json turns a number such as 2 into "2", so callers may send it either
     * way.
     */
    private static void logEventSignUpStep(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("platform_type", jsonObject.getString("platform_type"));
        bundle.putString("step_number", jsonObject.getString("step_number"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("sign_up_step", bundle);

        Log.d(TAG,"sign_up_step " + new Gson().toJson(bundle));
    }

    /**
     * Carries only the store fields plus items, and quantity is copied only for items that have
     * one.
     */
    private static void logEventSelectItem(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        JSONArray items = jsonObject.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundle(items.getJSONObject(i));
            }
            bundle.putParcelableArray ("items", parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);

        Log.d(TAG,"select_item " + new Gson().toJson(bundle));
    }

    /**
     * Uses getItemBundle, so unlike add_to_cart an item here may omit quantity, and its bundle
     * then has no quantity entry.
     */
    private static void logEventRemoveFromCart(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putDouble("value",jsonObject.getDouble("value"));
        bundle.putString("currency", jsonObject.getString("currency"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        JSONArray items = jsonObject.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundle(items.getJSONObject(i));
            }
            bundle.putParcelableArray ("items", parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, bundle);

        Log.d(TAG,"remove_from_cart " + new Gson().toJson(bundle));
    }

    /**
     * Four required strings under a custom event name, with no items.
     */
    private static void logEventLoginStart(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("platform_type", jsonObject.getString("platform_type"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("login_start", bundle);

        Log.d(TAG,"login_start " + new Gson().toJson(bundle));
    }

    /**
     * Same fields as login_start plus step_number, logged under the custom name login_step.
     */
    private static void logEventLoginStep(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("platform_type", jsonObject.getString("platform_type"));
        bundle.putString("step_number", jsonObject.getString("step_number"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("login_step", bundle);

        Log.d(TAG,"login_step " + new Gson().toJson(bundle));
    }

    /**
     * Only the three store fields are sent, and any other keys in the input are ignored.
     */
    private static void logEventTransactionFail(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("transaction_fail", bundle);

        Log.d(TAG,"transaction_fail " + new Gson().toJson(bundle));
    }

    /**
     * Sign-up under the library's SIGN_UP name. marketing_emails and receive_sms go in as
     * booleans. getBoolean also accepts the strings "true" and "false", and any other value
     * throws.
     */
    private static void logEventSignUp(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.METHOD, jsonObject.getString("method"));
        // Required here as well, so a sign_up payload without user_id sets no user id in
        // logFirebaseEvent and sends no event.
        bundle.putString("user_id", jsonObject.getString("user_id"));
        bundle.putBoolean("marketing_emails", jsonObject.getBoolean("marketing_emails"));
        bundle.putBoolean("receive_sms", jsonObject.getBoolean("receive_sms"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        Log.d(TAG,"sign_up " + new Gson().toJson(bundle));
    }

    /**
     * Custom sign_up_started event with the same four fields as login_start.
     */
    private static void logEventSignUpStarted(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("platform_type", jsonObject.getString("platform_type"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("sign_up_started", bundle);

        Log.d(TAG,"sign_up_started " + new Gson().toJson(bundle));
    }

    /**
     * Same fields and item handling as view_promotion, sent as SELECT_PROMOTION.
     */
    private static void logEventSelectPromotion(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.PROMOTION_ID, jsonObject.getString("promotion_id"));
        bundle.putDouble("value",jsonObject.getDouble("value"));
        bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, jsonObject.getString("promotion_name"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        JSONArray items = jsonObject.getJSONArray("items");

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundle(items.getJSONObject(i));
            }
            bundle.putParcelableArray ("items", parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_PROMOTION, bundle);

        Log.d(TAG,"select_promotion " + new Gson().toJson(bundle));
    }

    /**
     * Custom event carrying the order occasion and user status plus the store fields.
     */
    private static void logEventSelectOrderType(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("occasion", jsonObject.getString("occasion"));
        bundle.putString("user_status", jsonObject.getString("user_status"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("select_order_type", bundle);

        Log.d(TAG,"select_order_type " + new Gson().toJson(bundle));
    }

    /**
     * One of several handlers that send only store_name, store_id and kiosk_id under a custom
     * name; only the event name differs among them.
     */
    private static void logEventChangeStore(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("change_store", bundle);

        Log.d(TAG,"change_store " + new Gson().toJson(bundle));
    }

    /**
     * Same three store fields, logged as find_a_store.
     */
    private static void logEventFindAStore(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("find_a_store", bundle);

        Log.d(TAG,"find_a_store " + new Gson().toJson(bundle));
    }

    /**
     * No item data is read; only the store fields go out under edit_cart_item.
     */
    private static void logEventEditCartItem(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("edit_cart_item", bundle);

        Log.d(TAG,"edit_cart_item " + new Gson().toJson(bundle));
    }

    /**
     * Store fields only, under the custom name order_later.
     */
    private static void logEventOrderLater(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("order_later", bundle);

        Log.d(TAG,"order_later " + new Gson().toJson(bundle));
    }

    /**
     * Adds a required popup_title to the store fields.
     */
    private static void logEventPopupView(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("popup_title", jsonObject.getString("popup_title"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("popup_view", bundle);

        Log.d(TAG,"popup_view " + new Gson().toJson(bundle));
    }

    /**
     * Localisation result. occasion, post_localisation and localisation_type are each required as
     * strings, plus the store fields.
     */
    private static void logEventLocaliseSuccess(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("occasion", jsonObject.getString("occasion"));
        bundle.putString("post_localisation", jsonObject.getString("post_localisation"));
        bundle.putString("localisation_type", jsonObject.getString("localisation_type"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("localise_success", bundle);

        Log.d(TAG,"localise_success " + new Gson().toJson(bundle));
    }

    /**
     * Store fields only; localise_success carries the result details.
     */
    private static void logEventLocaliseStart(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        mFirebaseAnalytics.logEvent("localise_start", bundle);

        Log.d(TAG,"localise_start " + new Gson().toJson(bundle));
    }

    /**
     * Largest fixed payload: fourteen required string fields, then two optional ones.
     * loyalty_member and localised are read as strings, so a JSON boolean true arrives as "true".
     */
    private static void logEventPageView(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("customer_device", jsonObject.getString("customer_device"));
        bundle.putString("customer_status", jsonObject.getString("customer_status"));
        bundle.putString("customer_type", jsonObject.getString("customer_type"));
        bundle.putString("platform_country", jsonObject.getString("platform_country"));
        bundle.putString("platform_currency", jsonObject.getString("platform_currency"));
        bundle.putString("platform_language", jsonObject.getString("platform_language"));
        bundle.putString("platform_type", jsonObject.getString("platform_type"));
        bundle.putString("screen_name", jsonObject.getString("screen_name"));
        bundle.putString("user_id", jsonObject.getString("user_id"));
        bundle.putString("loyalty_member", jsonObject.getString("loyalty_member"));
        bundle.putString("localised", jsonObject.getString("localised"));
        bundle.putString("store_name", jsonObject.getString("store_name"));
        bundle.putString("store_id", jsonObject.getString("store_id"));
        bundle.putString("kiosk_id", jsonObject.getString("kiosk_id"));

        // cart_id and disposition are copied only when present, so callers can leave them out
        // without losing the event.
        if(jsonObject.has("cart_id")){
            bundle.putString("cart_id", jsonObject.getString("cart_id"));
        }
        if(jsonObject.has("disposition")){
            bundle.putString("disposition", jsonObject.getString("disposition"));
        }

        // Dispatch matched "page_view" ignoring case, but the event is sent under the fixed name
        // Page_View.
        mFirebaseAnalytics.logEvent("Page_View", bundle);

        Log.d(TAG,"Page_View " + new Gson().toJson(bundle));
    }


    /**
     * Login under LOGIN. user_id, method and logged_in_status are all required, so user_id both
     * sets the user id in logFirebaseEvent and is repeated as an event parameter.
     */
    private static void logEventLogin(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString("user_id", jsonObject.getString("user_id"));
        bundle.putString(FirebaseAnalytics.Param.METHOD, jsonObject.getString("method"));
        bundle.putString("logged_in_status", jsonObject.getString("logged_in_status"));

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        Log.d(TAG,"login " + new Gson().toJson(bundle));
    }

    /**
     * The same library constants name both the JSON keys read and the bundle keys written, so the
     * input must use those parameter names. Items use getItemBundle, which keeps quantity
     * optional.
     */
    private static void logEventViewItem(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.CURRENCY, jsonObject.getString(FirebaseAnalytics.Param.CURRENCY));
        bundle.putDouble(FirebaseAnalytics.Param.VALUE,jsonObject.getDouble(FirebaseAnalytics.Param.VALUE));

        JSONArray items = jsonObject.getJSONArray(FirebaseAnalytics.Param.ITEMS);

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundle(items.getJSONObject(i));
            }
            bundle.putParcelableArray (FirebaseAnalytics.Param.ITEMS, parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Log.d(TAG,"VIEW_ITEM " + new Gson().toJson(bundle));
    }

    /**
     * Same keys as view_item, but each item must carry a quantity.
     */
    private static void logEventAddToCart(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.CURRENCY, jsonObject.getString(FirebaseAnalytics.Param.CURRENCY));
        bundle.putDouble(FirebaseAnalytics.Param.VALUE,jsonObject.getDouble(FirebaseAnalytics.Param.VALUE));

        JSONArray items = jsonObject.getJSONArray(FirebaseAnalytics.Param.ITEMS);

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundleWithQuantity(items.getJSONObject(i));
            }
            bundle.putParcelableArray (FirebaseAnalytics.Param.ITEMS, parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);

        Log.d(TAG,"ADD_TO_CART " + new Gson().toJson(bundle));
    }

    /**
     * Identical layout to add_to_cart, sent as BEGIN_CHECKOUT.
     */
    private static void logEventBeginCheckout(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.CURRENCY, jsonObject.getString(FirebaseAnalytics.Param.CURRENCY));
        bundle.putDouble(FirebaseAnalytics.Param.VALUE,jsonObject.getDouble(FirebaseAnalytics.Param.VALUE));

        JSONArray items = jsonObject.getJSONArray(FirebaseAnalytics.Param.ITEMS);

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundleWithQuantity(items.getJSONObject(i));
            }
            bundle.putParcelableArray (FirebaseAnalytics.Param.ITEMS, parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);

        Log.d(TAG,"BEGIN_CHECKOUT " + new Gson().toJson(bundle));
    }

    /**
     * Purchase adds transaction_id, shipping and coupon, read with literal keys and written under
     * library constants. shipping must be numeric, and all five top-level fields plus items are
     * required.
     */
    private static void logEventPurchase(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.CURRENCY, jsonObject.getString(FirebaseAnalytics.Param.CURRENCY));
        bundle.putDouble(FirebaseAnalytics.Param.VALUE,jsonObject.getDouble(FirebaseAnalytics.Param.VALUE));
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, jsonObject.getString("transaction_id"));
        bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, jsonObject.getDouble("shipping"));
        bundle.putString(FirebaseAnalytics.Param.COUPON, jsonObject.getString("coupon"));

        JSONArray items = jsonObject.getJSONArray(FirebaseAnalytics.Param.ITEMS);

        if (items != null && items.length() > 0) {
            Parcelable[] parcelableBundle = new Parcelable[items.length()];
            for (int i = 0; i < items.length(); i++) {
                parcelableBundle[i] = getItemBundleWithQuantity(items.getJSONObject(i));
            }
            bundle.putParcelableArray (FirebaseAnalytics.Param.ITEMS, parcelableBundle);
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

        Log.d(TAG,"PURCHASE " + new Gson().toJson(bundle));
    }

    /**
     * Builds one item. item_id, item_name, item_category, item_list_id, price and index are
     * required, and quantity is optional. Example:
     * {"item_id":"7","item_name":"Box","item_category":"Meals","item_list_id":"menu","price":"5.5","index":0}
     * gives price 5.5 and index 0, with no quantity key.
     */
    private static Bundle getItemBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, jsonObject.getString("item_id"));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, jsonObject.getString("item_name"));
        // item_category is written under a literal key, while its neighbours use library
        // constants.
        bundle.putString("item_category", jsonObject.getString("item_category"));
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, jsonObject.getString("item_list_id"));

        if (jsonObject.has("quantity")) {
            // getLong drops a fraction, so a quantity of 2.7 is stored as 2.
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, jsonObject.getLong("quantity"));
        }
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, jsonObject.getDouble("price"));
        // index must be a number or numeric string; getInt drops a fraction in the same way.
        bundle.putInt(FirebaseAnalytics.Param.INDEX, jsonObject.getInt("index"));

        return bundle;
    }

    /**
     * Wraps getItemBundle and then requires a quantity, so an item without one throws here where
     * getItemBundle alone would have skipped the key.
     */
    private static Bundle getItemBundleWithQuantity(JSONObject jsonObject) throws JSONException {
        Bundle itemBundle = getItemBundle(jsonObject);
        // The copy constructor gives a new Bundle with the same mappings, and the quantity is then
        // written into that copy.
        Bundle bundle = new Bundle(itemBundle);

        // Rewrites the quantity getItemBundle may already have stored, using the same value, and
        // throws if the key is absent.
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, jsonObject.getLong("quantity"));

        return bundle;
    }

}
