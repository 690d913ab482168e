/*
 * Drives FirebaseHelper.logFirebaseEvent with JSON strings shaped as a page sends them. A Mockito
 * mock of FirebaseAnalytics then shows which event name was logged and what its Bundle holds. The
 * logged and nothingLogged helpers both use the same shared mock. A test that needs a second,
 * separate verification of logEvent therefore builds a fresh mock for it. Robolectric supplies
 * working Bundle and Parcelable classes, so each parameter's type (int, long, double, String) can
 * be read back exactly.
 */
package com.cyvoria.kfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.os.Bundle;
import android.os.Parcelable;

import com.cyvoria.kfc.util.FirebaseHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

/** The rules FirebaseHelper applies to the page's JSON before an event reaches Firebase Analytics. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {
    /**
     * A single item with no quantity, reused across tests. Tests that need a quantity splice it in
     * with ITEM.replace("}", ",\"quantity\":1}"). That works because ITEM contains exactly one
     * closing brace.
     */
    private static final String ITEM = "{\"item_id\":\"b1\",\"item_name\":\"Bucket\",\"item_category\":\"Chicken\","
            + "\"item_list_id\":\"menu\",\"price\":9.9,\"index\":1}";
    /**
     * Store fields with no surrounding braces, so they can be inserted after a comma into any
     * event object.
     */
    private static final String STORE = "\"store_name\":\"Orchard\",\"store_id\":\"s1\",\"kiosk_id\":\"k1\"";
    /**
     * A full page_view object with %s just before the closing brace. String.format fills it with
     * "" or with extra fields that begin with a comma.
     */
    private static final String PAGE_VIEW = "{\"event\":\"page_view\",\"customer_device\":\"android\",\"customer_status\":\"new\","
            + "\"customer_type\":\"guest\",\"platform_country\":\"SG\",\"platform_currency\":\"SGD\",\"platform_language\":\"en\","
            + "\"platform_type\":\"app\",\"screen_name\":\"menu\",\"user_id\":\"u1\",\"loyalty_member\":\"no\",\"localised\":\"yes\","
            + STORE + "%s}";

    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with an unused
     * mock.
     */
    private final FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);

    /**
     * verify with no times() means exactly one logEvent call under this event name. A second
     * matching call on the same mock in one test would fail here.
     */
    private Bundle logged(String event, String json) {
        FirebaseHelper.logFirebaseEvent(analytics, json);
        ArgumentCaptor<Bundle> bundle = ArgumentCaptor.forClass(Bundle.class);
        verify(analytics).logEvent(eq(event), bundle.capture());
        return bundle.getValue();
    }

    /**
     * Asserts that logEvent was never called with any name on the shared mock. It must therefore
     * come before any logged call in the same test.
     */
    private void nothingLogged(String json) {
        FirebaseHelper.logFirebaseEvent(analytics, json);
        verify(analytics, never()).logEvent(anyString(), any());
    }

    /**
     * The items arrive as a Parcelable array under Param.ITEMS. The cast assumes the array is
     * non-empty and that its first element is a Bundle.
     */
    private static Bundle firstItem(Bundle bundle) {
        Parcelable[] items = bundle.getParcelableArray(FirebaseAnalytics.Param.ITEMS);
        return (Bundle) items[0];
    }

    @Test
    public void quantityIsOptionalForViewItemAndNamesMatchInAnyCase() {
        // The upper-case name "VIEW_ITEM" still maps to Event.VIEW_ITEM. The item is logged even
        // though it has no quantity.
        Bundle bundle = logged(FirebaseAnalytics.Event.VIEW_ITEM,
                "{\"event\":\"VIEW_ITEM\",\"currency\":\"SGD\",\"value\":9.9,\"items\":[" + ITEM + "]}");
        Bundle item = firstItem(bundle);
        assertEquals("b1", item.getString(FirebaseAnalytics.Param.ITEM_ID));
        // The JSON number 1 is read back with getInt, so index is stored as an int.
        assertEquals(1, item.getInt(FirebaseAnalytics.Param.INDEX));
        assertFalse(item.containsKey(FirebaseAnalytics.Param.QUANTITY));
    }

    @Test
    public void quantityIsRequiredForAddToCart() {
        // An add_to_cart without quantity is dropped. This check runs first because nothingLogged
        // requires that no call at all has been made.
        nothingLogged("{\"event\":\"add_to_cart\",\"currency\":\"SGD\",\"value\":9.9,\"items\":[" + ITEM + "]}");
        Bundle bundle = logged(FirebaseAnalytics.Event.ADD_TO_CART, "{\"event\":\"add_to_cart\",\"currency\":\"SGD\",\"value\":9.9,"
                + "\"items\":[" + ITEM.replace("}", ",\"quantity\":\"3\"}") + "]}");
        // The quantity was sent as the string "3" and reads back with getLong as 3L, so the helper
        // converts string quantities to longs.
        assertEquals(3L, firstItem(bundle).getLong(FirebaseAnalytics.Param.QUANTITY));
    }

    @Test
    public void paymentInfoReadsTheEcommerceObjectAndViewCartTheTopLevel() {
        String item = ITEM.replace("}", ",\"quantity\":1}");
        // For add_payment_info, currency, value, payment_type and items come from the nested
        // ecommerce object, while the store fields stay at the top level. The string value "12.50"
        // is stored as the double 12.5.
        Bundle payment = logged(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, "{\"event\":\"add_payment_info\"," + STORE
                + ",\"occasion\":\"pickup\",\"user_status\":\"member\",\"ecommerce\":{\"value\":\"12.50\",\"coupon\":\"\","
                + "\"currency\":\"SGD\",\"payment_type\":\"card\",\"items\":[" + item + "]}}");
        assertEquals(12.5, payment.getDouble("value"), 0);
        assertEquals("card", payment.getString("payment_type"));
        assertEquals("Orchard", payment.getString("store_name"));
        assertEquals(1, payment.getParcelableArray("items").length);

        // A separate mock is needed because the shared one already holds a logEvent call, which
        // would make never() fail.
        FirebaseAnalytics cart = mock(FirebaseAnalytics.class);
        // Here view_cart has its fields only inside ecommerce, and nothing is logged. This shows
        // view_cart reads its fields from the top level.
        FirebaseHelper.logFirebaseEvent(cart, "{\"event\":\"view_cart\"," + STORE + ",\"ecommerce\":{\"currency\":\"SGD\",\"value\":1,\"items\":[]}}");
        verify(cart, never()).logEvent(anyString(), any());
    }

    @Test
    public void purchaseKeepsTheShippingFraction() {
        Bundle bundle = logged(FirebaseAnalytics.Event.PURCHASE, "{\"event\":\"purchase\",\"currency\":\"SGD\",\"value\":25.5,"
                + "\"transaction_id\":\"t1\",\"shipping\":4.99,\"coupon\":\"\",\"items\":[" + ITEM.replace("}", ",\"quantity\":1}") + "]}");
        // The shipping value 4.99 must survive as a double with its fraction intact.
        assertEquals(4.99, bundle.getDouble(FirebaseAnalytics.Param.SHIPPING), 0);
    }

    @Test
    public void pageViewIsLoggedAsPageViewWithItsOptionalFields() {
        // page_view is logged under the custom name "Page_View", not Firebase's standard event.
        // With an empty %s, the optional cart_id and disposition keys are left out entirely rather
        // than set to empty strings.
        Bundle without = logged("Page_View", String.format(PAGE_VIEW, ""));
        assertEquals("menu", without.getString("screen_name"));
        assertFalse(without.containsKey("cart_id"));
        assertFalse(without.containsKey("disposition"));

        // A new mock, so this verify sees only the call that carries the optional fields.
        FirebaseAnalytics other = mock(FirebaseAnalytics.class);
        FirebaseHelper.logFirebaseEvent(other, String.format(PAGE_VIEW, ",\"cart_id\":\"c9\",\"disposition\":\"delivery\""));
        ArgumentCaptor<Bundle> with = ArgumentCaptor.forClass(Bundle.class);
        verify(other).logEvent(eq("Page_View"), with.capture());
        assertEquals("c9", with.getValue().getString("cart_id"));
        assertEquals("delivery", with.getValue().getString("disposition"));
    }

    @Test
    public void userIdIsAppliedEvenWithoutAnEvent() {
        // JSON holding only user_id logs no event but still calls setUserId. The user id is
        // therefore applied whether or not an event follows.
        nothingLogged("{\"user_id\":\"u7\"}");
        verify(analytics).setUserId("u7");
    }

    @Test
    public void unknownNamesMissingFieldsAndBadJsonLogNothing() {
        // Each of these three calls must return without logging and without throwing. The last one
        // shows a JSON parse failure is caught inside the helper.
        nothingLogged("{\"event\":\"login_later\"," + STORE + "}");
        nothingLogged("{\"event\":\"popup_view\"," + STORE + "}");
        nothingLogged("not json");
    }
}
