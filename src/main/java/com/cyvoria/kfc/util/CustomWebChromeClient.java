/*
 * Handles browser-level events for the activity's WebView. File chooser requests are handed to
 * MainActivity, geolocation prompts go to the LocationListener, and pop-up windows are hosted as
 * child WebViews stacked inside the given container. Each child gets its own instance of this
 * client that remembers the child, so when the page in that child calls window.close, the matching
 * client removes and destroys it.
 */
package com.cyvoria.kfc.util;

import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.cyvoria.kfc.MainActivity;

public class CustomWebChromeClient extends WebChromeClient {
    private static final String TAG = CustomWebChromeClient.class.getSimpleName();

    private final MainActivity activity;
    private final LocationListener listener;
    private WebView childWebView;
    private RelativeLayout container;

    public CustomWebChromeClient(MainActivity activity, LocationListener listener, RelativeLayout webViewContainer) {
        this.activity = activity;
        this.listener = listener;
        this.container = webViewContainer;
    }

    /**
     * Stores the callback on the activity before opening the chooser, because the activity must
     * later deliver the chosen URIs through it. Returning true tells WebView the request is being
     * handled; returning false after an exception leaves it unhandled.
     */
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        try {
            activity.uploadMessageAboveL = filePathCallback;
            activity.openImageChooserActivity();
            return true;
        } catch (Exception e) {
            Log.d("onShowFileChooser log :", e.toString());
            return false;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Log.d("origin---", origin);
        listener.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(TAG, "onConsoleMessage : " + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d(TAG, "onCreateWindow : " + resultMsg);

        // Built with the activity as context and set up like a full page, with JavaScript, DOM
        // storage, database, geolocation and its own nested pop-ups.
        childWebView = new WebView(this.activity);
        childWebView.getSettings().setDomStorageEnabled(true);
        childWebView.getSettings().setJavaScriptEnabled(true);

        // Enable PaymentRequest API if supported
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
            Log.d(TAG, "PAYMENT_REQUEST supported");
            WebSettingsCompat.setPaymentRequestEnabled(childWebView.getSettings(), true);
        }

        childWebView.getSettings().setDatabaseEnabled(true);
        childWebView.getSettings().setLoadsImagesAutomatically(true);
        childWebView.getSettings().setGeolocationEnabled(true);

        // Here the activity serves as both MainActivity and WebViewClientListener, and on the next
        // line as LocationListener too.
        childWebView.setWebViewClient(new CustomWebViewClient(activity, activity));
        // The child's own client hears its window.close(), so it tracks the child as well.
        CustomWebChromeClient childClient = new CustomWebChromeClient(activity, activity, container);
        childClient.childWebView = childWebView;
        childWebView.setWebChromeClient(childClient);
        childWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        childWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        childWebView.getSettings().setSupportMultipleWindows(true);

        // Added after the existing views, so it is drawn over the opener until it is closed.
        container.addView(childWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The opener's message carries a WebViewTransport. The child must be set on it and the
        // message sent before WebView loads the pop-up into it, and returning true confirms that a
        // window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Log.d(TAG, "Window Closed : " + window.getUrl());
        // Hidden first, so it disappears even when this client holds no child reference to remove.
        window.setVisibility(View.GONE);
        if (childWebView != null && container != null) {
            Log.d(TAG, "Removing Child WebView");
            // Removed from the layout before destroy. The field is then cleared so that a repeated
            // close does nothing.
            container.removeView(childWebView);
            childWebView.destroy();
            childWebView = null;
        }
    }
}
