/*
 * Decides which navigations stay in the WebView and reports each finished page load to the
 * listener.
 */
package com.cyvoria.kfc.util;

import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvoria.kfc.MainActivity;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = CustomWebViewClient.class.getSimpleName();

    private final WebViewClientListener listener;
    private final MainActivity mActivity;

    public CustomWebViewClient(MainActivity activity, WebViewClientListener listener) {
        this.mActivity = activity;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (URLUtil.isNetworkUrl(url)) {
                return false;
            } else if (url.contains(Constants.APP_SCHEME)) {
                url = url.replace("kfc-sg", "https");
                view.loadUrl(url);
                return true;
            }
            mActivity.openInOtherApp(url);
            return true;
        }catch(Exception e) {
            Log.d(TAG, e.toString());
            return true;
        }
    }

    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            Log.d(TAG, "Keyboard Enter pressed");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Called after the superclass, so the listener runs once WebView's own finish handling is
        // done.
        this.listener.onPageLoadFinished();
    }
}
