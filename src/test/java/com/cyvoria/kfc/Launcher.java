package com.cyvoria.kfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app the way Android would, with Robolectric as the host: Robolectric creates
 * MyKfcApplication, Facebook's init provider starts, the launcher activity opens and whatever it
 * starts is opened in turn. Prints the activity then on screen and the URL its WebView opened.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // A device has an ANDROID_ID; Robolectric's has none until one is given.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "launcher0device1");
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Activity onScreen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null) {
            onScreen.finish();
            onScreen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen: " + onScreen.getClass().getName());
        WebView webView = onScreen.findViewById(R.id.webView);
        if (webView != null) {
            PostUrlShadow shadow = Shadow.extract(webView);
            System.out.println("WebView opened: " + shadow.lastPostedUrl + " with " + shadow.lastPostedData);
        }
    }
}
