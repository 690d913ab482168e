/*
 * Exercises SplashActivity and MainActivity under Robolectric. It covers the landing POST, the
 * permission requests and back navigation, plus the WebViewClient and WebChromeClient callbacks
 * and the JavaScript bridge methods reached through AppTestSupport.bridge. Most tests start the
 * activity with AppTestSupport.startMain. They then read what the WebView posted through the
 * shadow that web() returns, or which intent the activity started. Any step that queues work on
 * the main looper is followed by idle(), so the queued work runs before the assertions.
 */
package com.cyvoria.kfc;

import static com.cyvoria.kfc.AppTestSupport.bridge;
import static com.cyvoria.kfc.AppTestSupport.startMain;
import static com.cyvoria.kfc.AppTestSupport.web;
import static com.cyvoria.kfc.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.cyvoria.kfc.util.AppDataManager;
import com.cyvoria.kfc.util.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the tasks queued on Robolectric's paused main looper. The intent started by a dialog
     * button click appears only after this has run.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next started
     * intent, or null when there are none left.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void splashOpensMainActivityAndFinishes() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen finishes asynchronously, so waitFor polls until isFinishing turns true
        // before the started intent is checked.
        AppTestSupport.waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void landingPagePostsDeviceDataWithTheNotificationsReturnUrl() throws Exception {
        MainActivity plain = startMain();
        assertEquals(Constants.LANDING_URL, web(plain).lastPostedUrl);
        JSONObject data = new JSONObject(web(plain).lastPostedData);
        // Without extras, returnUrl is posted as an empty string rather than being left out.
        assertEquals("", data.getString("returnUrl"));
        assertEquals(AppTestSupport.ANDROID_ID, data.getString("deviceId"));
        assertEquals(BuildConfig.VERSION_NAME, data.getString("currentVersion"));

        // The FCM_RETURN_URL extra on the launching intent becomes the posted returnUrl.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constants.FCM_RETURN_URL, "https://www.shop.example/orders/7");
        MainActivity notified = startMain(fromNotification);
        assertEquals("https://www.shop.example/orders/7",
                new JSONObject(web(notified).lastPostedData).getString("returnUrl"));
    }

    @Test
    public void startAsksForCalendarAndNotificationPermissions() throws Exception {
        MainActivity activity = startMain();
        // All three permissions are requested in one call, and the assertions depend on this
        // order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked[0]);
        assertEquals(Manifest.permission.READ_CALENDAR, asked[1]);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[2]);
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() throws Exception {
        MainActivity activity = startMain();
        // Two history entries give the WebView one step back. The first back press goes back to
        // the menu page. The second finds no earlier entry and finishes the activity.
        web(activity).pushEntryToHistory("https://www.shop.example/menu");
        web(activity).pushEntryToHistory("https://www.shop.example/cart");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFinishedHidesTheProgressIndicator() throws Exception {
        MainActivity activity = startMain();
        // The progress bar stays visible from start until onPageFinished hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, Constants.LANDING_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void linksStayLoadAsHttpsOrGoToAnotherApp() throws Exception {
        MainActivity activity = startMain();
        WebView view = webView(activity);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();

        // Returning false lets the WebView load an https link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.shop.example/menu"));

        // A link with the custom scheme is rewritten to https, keeping its host and path, and
        // loaded in the same WebView. Returning true means the client handled it.
        assertTrue(client.shouldOverrideUrlLoading(view, "kfc-sg://www.shop.example/deals"));
        assertEquals("https://www.shop.example/deals", shadowOf(view).getLastLoadedUrl());

        // Other schemes such as tel: are handed to another app through an ACTION_VIEW intent
        // carrying the original Uri.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:61234567"));
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:61234567"), call.getData());
    }

    @Test
    public void linkWithNoAppToOpenItShowsAToast() throws Exception {
        MainActivity activity = startMain();
        // With checkActivities(true), startActivity throws when no activity can resolve the
        // intent. That failure is what produces this toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).openLinkInApp("unknownscheme://x");
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void chosenOrCancelledImageReachesThePage() throws Exception {
        MainActivity activity = startMain();
        WebView view = webView(activity);
        // onShowFileChooser keeps the callback in uploadMessageAboveL and starts an ACTION_CHOOSER
        // intent. The result's data Uri comes back as a one-element array, and the field is then
        // cleared.
        ValueCallback<Uri[]> callback = mock(ValueCallback.class);
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        verify(callback).onReceiveValue(new Uri[]{image});
        assertNull(activity.uploadMessageAboveL);

        // A cancelled result reaches the callback as null, not as an empty array.
        ValueCallback<Uri[]> cancelled = mock(ValueCallback.class);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, cancelled, null);
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_CANCELED, null);
        verify(cancelled).onReceiveValue(null);
    }

    @Test
    public void geolocationIsAnsweredWithThePermission() throws Exception {
        MainActivity activity = startMain();
        WebView view = webView(activity);
        // Without the location grant, the activity requests ACCESS_FINE_LOCATION and answers this
        // origin at once with allow false and retain false.
        GeolocationPermissions.Callback denied = mock(GeolocationPermissions.Callback.class);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.shop.example", denied);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        verify(denied).invoke("https://www.shop.example", false, false);

        // Once the permission is granted, the same prompt is answered with allow true, still not
        // retained.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeolocationPermissions.Callback granted = mock(GeolocationPermissions.Callback.class);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.shop.example", granted);
        verify(granted).invoke("https://www.shop.example", true, false);
    }

    @Test
    public void popUpWindowOpensInAndClosesFromTheContainer() throws Exception {
        MainActivity activity = startMain();
        WebView view = webView(activity);
        RelativeLayout container = activity.findViewById(R.id.webViewContainer);
        int before = container.getChildCount();
        // onCreateWindow reads a WebViewTransport from message.obj and puts the new WebView into
        // it. The message needs a Handler so it can be sent to its target.
        Message message = Message.obtain(new android.os.Handler(activity.getMainLooper()));
        message.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        // The pop-up WebView is added as the last child of the container.
        assertEquals(before + 1, container.getChildCount());
        WebView child = (WebView) container.getChildAt(before);
        assertEquals(child, ((WebView.WebViewTransport) message.obj).getWebView());

        // The pop-up's own client hears window.close(): the window is hidden and removed.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertEquals(View.GONE, child.getVisibility());
        assertEquals(before, container.getChildCount());
        // The client that opened it removes it too, if it is still there.
        shadowOf(view).getWebChromeClient().onCloseWindow(child);
        assertEquals(before, container.getChildCount());
    }

    @Test
    public void addToCartVibrates() throws Exception {
        MainActivity activity = startMain();
        // Even an empty JSON object triggers vibration, through the vibrator held by the
        // AppDataManager singleton.
        bridge(activity).addToCart("{}");
        assertTrue(shadowOf(AppDataManager.getInstance(activity).getVibrator()).isVibrating());
    }

    @Test
    public void brightnessGoesUpAndBack() throws Exception {
        MainActivity activity = startMain();
        // The starting brightness is saved so the test can check it is restored exactly after
        // BRIGHTNESS_OVERRIDE_FULL.
        float before = activity.getWindow().getAttributes().screenBrightness;
        bridge(activity).increaseBrightness("");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0f);
        bridge(activity).restoreBrightness("");
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void updatePopupOnlyForANewerVersionAndItsButtonOpensTheStore() throws Exception {
        MainActivity activity = startMain();
        // No dialog appears for "undefined", for the installed version or for "6.4", yet one
        // appears for "6.36". This outcome fits a comparison of dotted parts as numbers, where 36
        // ranks above 4, rather than a decimal comparison.
        bridge(activity).updateApp("undefined");
        bridge(activity).updateApp(BuildConfig.VERSION_NAME);
        bridge(activity).updateApp("6.4");
        assertNull(ShadowDialog.getLatestDialog());

        bridge(activity).updateApp("6.36");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.cyvoria.kfc"), nextStarted(activity).getData());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        MainActivity activity = startMain();
        // With the singleton's force-update flag set, the negative button is hidden and pressing
        // back leaves the dialog showing.
        AppDataManager.getInstance(activity).setForceUpdateNeeded(true);
        bridge(activity).updateApp("7.0");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void ratingDialogAfterAnOrderOpensTheStore() throws Exception {
        MainActivity activity = startMain();
        // After placeorder, a rating dialog appears whose positive button opens the same store
        // page.
        bridge(activity).placeorder("order-1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.cyvoria.kfc"), nextStarted(activity).getData());
    }

    @Test
    public void externalLinkOpensInTheBrowser() throws Exception {
        MainActivity activity = startMain();
        // The string "undefined" counts as no link and starts nothing.
        bridge(activity).openExternalLink("undefined");
        assertNull(nextStarted(activity));
        bridge(activity).openExternalLink("https://www.example.org/terms");
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.org/terms"), browser.getData());
    }
}
