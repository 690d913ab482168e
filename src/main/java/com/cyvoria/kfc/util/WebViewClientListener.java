package com.cyvoria.kfc.util;

// Define an interface for communication between the WebViewClient and MainActivity
public interface WebViewClientListener {
    void onPageLoadFinished();
}
