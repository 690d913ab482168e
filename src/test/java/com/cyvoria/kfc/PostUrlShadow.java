package com.cyvoria.kfc;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow records loadUrl but not postUrl; this one records postUrl too. */
@Implements(WebView.class)
public class PostUrlShadow extends ShadowWebView {
    public String lastPostedUrl;
    public String lastPostedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostedUrl = url;
        lastPostedData = new String(postData);
    }
}
