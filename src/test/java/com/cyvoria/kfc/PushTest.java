/*
 * Feeds RemoteMessage objects to KfcFirebaseMessagingService under Robolectric and reads back what
 * NotificationManager posted. It also checks token handling and the token request made when the
 * application starts. receive builds a data-only message from key/value pairs, sets up a new
 * service and returns the first posted notification, or null. The MoEngage tests read the payloads
 * and the token held by MoEngage.getDefaultInstance().
 */
package com.cyvoria.kfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cyvoria.kfc.service.KfcFirebaseMessagingService;
import com.cyvoria.kfc.util.PrefManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.moengage.core.MoEngage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** Hands a data message to the messaging service as Firebase would and returns what was posted. */
    private static Notification receive(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // The arguments alternate key and value. An odd count would throw
        // ArrayIndexOutOfBoundsException when reading the last key's value.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // setupService runs the service's onCreate before the message is delivered.
        KfcFirebaseMessagingService service = Robolectric.setupService(KfcFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        // Only the first posted notification is returned. A test that posts twice must cancel all
        // notifications in between.
        List<Notification> posted = notifications().getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheReturnUrl() {
        // The default channel already exists before any message has been received.
        String channel = RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id);
        assertNotNull(manager().getNotificationChannel(channel));

        // title, body and subtitle become the notification's title, text and info text. returnURL
        // travels as an extra on the content intent that opens MainActivity.
        Notification notification = receive("title", "Deal", "body", "2 for 1", "subtitle", "Today",
                "returnURL", "https://www.shop.example/deals");
        assertEquals(channel, notification.getChannelId());
        assertEquals("Deal", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 for 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Today", notification.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://www.shop.example/deals", opens.getStringExtra("returnURL"));
    }

    @Test
    public void missingTitleDefaultsAndMissingBodyFallsBackToThePayload() {
        // A missing title gives the fixed default title, and a missing body makes the payload
        // value the text. Without returnURL the extra stays null.
        Notification notification = receive("payload", "Your order is ready");
        assertEquals("KFC Singapore", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("returnURL"));
    }

    @Test
    public void dataMessageWithNeitherBodyNorPayloadPostsNothing() {
        // A title alone is not enough, so nothing is posted.
        assertNull(receive("title", "Deal"));
    }

    @Test
    public void notificationMessagePostsItsTitleAndBody() {
        Bundle bundle = new Bundle();
        // Setting gcm.n.e to "1" marks the bundle as a notification message, so its gcm.n.title
        // and gcm.n.body supply the title and text.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Hello");
        bundle.putString("gcm.n.body", "Welcome back");
        Robolectric.setupService(KfcFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome back", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void imageUrlBecomesTheBigPictureAndAFailedOneLeavesText() throws Exception {
        // A local server returns a PNG at this path. The downloaded image becomes both the big
        // picture and the large icon.
        HttpServer server = AppTestSupport.servePng("/deal.png");
        try {
            Notification withImage = receive("title", "Deal", "body", "2 for 1",
                    "img_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/deal.png");
            assertNotNull(withImage.extras.get(Notification.EXTRA_PICTURE));
            assertNotNull(withImage.getLargeIcon());
        } finally {
            server.stop(0);
        }
        // Cleared so the next receive returns the second notification rather than the first.
        manager().cancelAll();
        // Nothing serves this image address. The failed download still posts the text, just
        // without a picture.
        Notification textOnly = receive("title", "Deal", "body", "2 for 1", "img_url", "http://127.0.0.1:9/none.png");
        assertEquals("2 for 1", textOnly.extras.getString(Notification.EXTRA_TEXT));
        assertNull(textOnly.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void moEngagePayloadGoesToMoEngageAndPostsNothing() {
        // push_from set to moengage routes the data to MoEngage, so no notification is posted
        // here.
        assertNull(receive("push_from", "moengage", "gcm_title", "Hi", "body", "From MoEngage"));
        Map<String, String> payload = MoEngage.getDefaultInstance().getPushPayloads().get(0);
        assertEquals("From MoEngage", payload.get("body"));
    }

    @Test
    public void newTokenIsStoredAndHandedToMoEngage() {
        // A new token is saved in PrefManager and also handed to MoEngage.
        Robolectric.setupService(KfcFirebaseMessagingService.class).onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", new PrefManager(RuntimeEnvironment.getApplication()).getGcmToken());
        assertEquals("fcm-token-2", MoEngage.getDefaultInstance().getPushToken());
    }

    @Test
    public void startSurvivesTheFailedTokenRequestAndKeepsTheStoredToken() throws Exception {
        MyKfcApplication app = (MyKfcApplication) RuntimeEnvironment.getApplication();
        new PrefManager(app).setGcmToken("stored-token");
        // Running onCreate again starts the token request. The loop waits up to 200 × 50 ms = 10 s
        // for a getToken task, idling the looper so its callbacks run. The request is expected to
        // fail, and that failure must leave the stored token as it was.
        app.onCreate();
        Task<String> request = FirebaseMessaging.getInstance().getToken();
        for (int i = 0; i < 200 && !request.isComplete(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request.isComplete());
        assertNotNull(request.getException());
        assertEquals("stored-token", new PrefManager(app).getGcmToken());
        assertEquals("YOUR_MOENGAGE_APP_ID", MoEngage.getDefaultInstance().getAppId());
    }
}
