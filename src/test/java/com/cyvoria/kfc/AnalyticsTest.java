/*
 * Robolectric tests for the analytics calls the page makes through the bridge. Each test either
 * starts MainActivity through AppTestSupport or calls a helper directly. Where needed, mockStatic
 * swaps Firebase Analytics or the Facebook logger for a Mockito mock, and the test checks what
 * reaches it. The MoEngage tests read back the identity, attributes and events recorded on the
 * default MoEngage instance, including what logout clears.
 */
package com.cyvoria.kfc;

import static com.cyvoria.kfc.AppTestSupport.bridge;
import static com.cyvoria.kfc.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.os.Bundle;

import com.cyvoria.kfc.util.FacebookHelper;
import com.cyvoria.kfc.util.MoEngageHelper;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.moengage.core.MoEngage;
import com.moengage.core.Properties;
import com.moengage.core.model.UserGender;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/** The bridge's analytics calls, and the rules MoEngageHelper and FacebookHelper apply to the page's JSON. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void firebaseEventFromThePageReachesFirebaseAnalytics() throws Exception {
        FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
        // The static mock exists only inside this try block, and it must be in place before
        // startMain so that onCreate's getInstance already returns the mock.
        try (MockedStatic<FirebaseAnalytics> statics = mockStatic(FirebaseAnalytics.class)) {
            statics.when(() -> FirebaseAnalytics.getInstance(any())).thenReturn(analytics);
            MainActivity activity = startMain();
            // onCreate logs the app-open event with a null bundle.
            verify(analytics).logEvent(eq("appOpen"), isNull());

            // user_id becomes the Firebase user id; login maps to Event.LOGIN, method to
            // Param.METHOD, and the remaining key is copied into the bundle under its own name.
            bridge(activity).firebaseLogEvent("{\"event\":\"login\",\"user_id\":\"u1\",\"method\":\"google\",\"logged_in_status\":\"yes\"}");
            verify(analytics).setUserId("u1");
            ArgumentCaptor<Bundle> bundle = ArgumentCaptor.forClass(Bundle.class);
            verify(analytics).logEvent(eq(FirebaseAnalytics.Event.LOGIN), bundle.capture());
            assertEquals("google", bundle.getValue().getString(FirebaseAnalytics.Param.METHOD));
            assertEquals("yes", bundle.getValue().getString("logged_in_status"));
        }
    }

    /**
     * A purchase payload carrying every field the purchase rule checks; the last case strips
     * contentType from it.
     */
    private static final String PURCHASE = "{\"event\":\"Purchase\",\"description\":\"Bucket\",\"contentType\":\"food\","
            + "\"currency\":\"SGD\",\"numberOfItems\":2,\"value\":25.5}";

    @Test
    public void facebookPurchaseAndAddToCartReachTheLogger() throws Exception {
        // Runs the Facebook init provider so the SDK is set up before any logger is created.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        MainActivity activity = startMain();
        AppEventsLogger logger = mock(AppEventsLogger.class);
        // Opened after startMain, so only the logger calls made by facebookLogEvent are mocked.
        try (MockedStatic<AppEventsLogger> statics = mockStatic(AppEventsLogger.class)) {
            statics.when(() -> AppEventsLogger.newLogger(any(Context.class))).thenReturn(logger);
            bridge(activity).facebookLogEvent(PURCHASE);
            ArgumentCaptor<Bundle> params = ArgumentCaptor.forClass(Bundle.class);
            // value becomes the amount to sum (25.5), and contentType and numberOfItems are mapped
            // to the Facebook parameter names.
            verify(logger).logEvent(eq("fb_mobile_purchase"), eq(25.5), params.capture());
            assertEquals("food", params.getValue().getString("fb_content_type"));
            assertEquals(2, params.getValue().getInt("fb_num_items"));

            // contentType is optional for add_to_cart
            bridge(activity).facebookLogEvent("{\"event\":\"add_to_cart\",\"description\":\"Wings\",\"currency\":\"SGD\",\"contentId\":\"w6\",\"value\":8}");
            // The integer value 8 arrives as the double 8.0.
            verify(logger).logEvent(eq("fb_mobile_add_to_cart"), eq(8.0), params.capture());
            assertEquals("w6", params.getValue().getString("fb_content_id"));
            assertFalse(params.getValue().containsKey("fb_content_type"));

            // a purchase without its required contentType, or an unknown event, logs nothing more
            FacebookHelper.logFacebookAnalytics(activity, PURCHASE.replace("\"contentType\":\"food\",", ""));
            FacebookHelper.logFacebookAnalytics(activity, "{\"event\":\"view\"}");
            // Two calls in total means the last two payloads added none.
            verify(logger, times(2)).logEvent(anyString(), anyDouble(), any(Bundle.class));
        }
    }

    @Test
    public void moEngageIdentifiesTracksAndSetsAttributesThenLogoutForgets() throws Exception {
        MainActivity activity = startMain();
        // The instance the helper records into; its state carries across calls within this test.
        MoEngage moEngage = MoEngage.getDefaultInstance();
        // The id is trimmed before identifying, and identifying also sets the device_id and
        // install_date attributes. Nested objects and arrays in value are kept as JSONObject and
        // JSONArray properties.
        bridge(activity).moEngageLogEvent("{\"id\":\" 42 \",\"type\":\"custom_event\",\"name\":\"Order Placed\","
                + "\"value\":{\"total\":25.5,\"store\":{\"id\":7},\"items\":[\"a\",\"b\"]}}");
        assertEquals("42", moEngage.getUniqueId());
        assertEquals(AppTestSupport.ANDROID_ID, moEngage.getUserAttributes().get("device_id"));
        assertNotNull(moEngage.getUserAttributes().get("install_date"));
        Map.Entry<String, Properties> event = moEngage.getEvents().get(0);
        assertEquals("Order Placed", event.getKey());
        Map<String, Object> properties = event.getValue().getAttributes();
        assertEquals(25.5, properties.get("total"));
        assertEquals(7, ((JSONObject) properties.get("store")).getInt("id"));
        assertEquals(2, ((JSONArray) properties.get("items")).length());

        // Known keys are renamed or converted: firstName to first_name, gender to a UserGender,
        // birthday from yyyy-MM-dd to a Date. Unknown keys such as tier pass through unchanged.
        bridge(activity).moEngageLogEvent("{\"type\":\"user_attribute\",\"name\":\"profile\",\"value\":{"
                + "\"email\":\"ann@example.org\",\"mobile\":\"6591234567\",\"firstName\":\"Ann\",\"lastName\":\"Lee\","
                + "\"gender\":\"FEMALE\",\"birthday\":\"1990-05-17\",\"tier\":\"gold\",\"nickname\":\"  \"}}");
        Map<String, Object> attributes = moEngage.getUserAttributes();
        assertEquals("ann@example.org", attributes.get("email"));
        assertEquals("6591234567", attributes.get("mobile"));
        assertEquals("Ann", attributes.get("first_name"));
        assertEquals("Lee", attributes.get("last_name"));
        assertEquals(UserGender.FEMALE, attributes.get("gender"));
        Calendar birthday = Calendar.getInstance();
        birthday.setTime((Date) attributes.get("birthday"));
        assertEquals(1990, birthday.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
        assertEquals("gold", attributes.get("tier"));
        assertFalse("blank values are skipped", attributes.containsKey("nickname"));

        // Logout clears the identity, the attributes and the recorded events.
        bridge(activity).logout("logout");
        assertNull(moEngage.getUniqueId());
        assertTrue(moEngage.getUserAttributes().isEmpty());
        assertTrue(moEngage.getEvents().isEmpty());
    }

    @Test
    public void moEngagePayloadRules() {
        // Calls the helper directly with the application context; no activity is needed.
        Context context = RuntimeEnvironment.getApplication();
        MoEngage moEngage = MoEngage.getDefaultInstance();
        // an event without "value" is dropped; "event" is checked before "attribute"
        MoEngageHelper.processMoEngagePayload(context, "{\"type\":\"event\",\"name\":\"Opened\"}");
        assertTrue(moEngage.getEvents().isEmpty());
        MoEngageHelper.processMoEngagePayload(context, "{\"type\":\"event_attribute\",\"name\":\"Both\",\"value\":{\"email\":\"x@y.z\"}}");
        // Recorded as an event named Both, and the email inside its value does not become a user
        // attribute.
        assertEquals("Both", moEngage.getEvents().get(0).getKey());
        assertFalse(moEngage.getUserAttributes().containsKey("email"));

        // genders other than male or female map to OTHER; a birthday not in yyyy-MM-dd is skipped
        MoEngageHelper.processMoEngagePayload(context, "{\"type\":\"attribute\",\"name\":\"p\",\"value\":{\"gender\":\"male\",\"birthday\":\"17/05/1990\"}}");
        // Gender matching ignores case: lowercase "male" maps to MALE, just as "FEMALE" did above.
        assertEquals(UserGender.MALE, moEngage.getUserAttributes().get("gender"));
        assertFalse(moEngage.getUserAttributes().containsKey("birthday"));
        MoEngageHelper.processMoEngagePayload(context, "{\"type\":\"attribute\",\"name\":\"p\",\"value\":{\"gender\":\"n/a\"}}");
        assertEquals(UserGender.OTHER, moEngage.getUserAttributes().get("gender"));

        // identification happens even when the rest of the payload is incomplete
        MoEngageHelper.processMoEngagePayload(context, "{\"id\":\"7\"}");
        // Identification runs first, so a payload holding only an id still sets the unique id.
        assertEquals("7", moEngage.getUniqueId());
    }
}
