package com.cyvoria.kfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.cyvoria.kfc.util.AppDataManager;
import com.cyvoria.kfc.util.WebAppInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the host would and reaches what the page and the tests see of it. */
final class AppTestSupport {
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private AppTestSupport() {
    }

    /**
     * Gives the device an ANDROID_ID and drops the AppDataManager of an earlier test's process, then
     * creates, starts and resumes MainActivity with the given intent.
     */
    static MainActivity startMain(Intent intent) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        Field instance = AppDataManager.class.getDeclaredField("uniqueInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    static MainActivity startMain() throws Exception {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static PostUrlShadow web(MainActivity activity) {
        return Shadow.extract(webView(activity));
    }

    /** The bridge object the page calls, as registered on the WebView. */
    static WebAppInterface bridge(MainActivity activity) {
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface(MainActivity.JAVASCRIPT_INTERFACE);
    }

    /** A loopback HTTP server that answers path with the app's launcher PNG; the caller stops it. */
    static HttpServer servePng(String path) throws IOException {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
