/*
 * Callback that passes the WebView's geolocation permission prompt, with its origin and answer
 * callback, on to the implementer.
 */
package com.cyvoria.kfc.util;

import android.webkit.GeolocationPermissions;

public interface LocationListener {
    void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback);
}
