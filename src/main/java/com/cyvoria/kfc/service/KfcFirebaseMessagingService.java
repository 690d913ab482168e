/*
 * Handles incoming FCM messages and token changes. Each message is first offered to MoEngage; any
 * it does not claim becomes a local notification, built from the data map, or from the
 * notification block when the data map is empty. Tapping the notification opens MainActivity, with
 * the return URL as an extra when one was sent. A new token is saved through PrefManager, the same
 * store MyKfcApplication fills at startup, and passed on to MoEngage.
 */
package com.cyvoria.kfc.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.moengage.firebase.MoEFireBaseHelper;
import com.moengage.pushbase.MoEPushHelper;
import com.cyvoria.kfc.MainActivity;
import com.cyvoria.kfc.R;
import com.cyvoria.kfc.util.Constants;
import com.cyvoria.kfc.util.PrefManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class KfcFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // Checked first so payloads sent through MoEngage are rendered by its SDK and never
            // reach the local notification code below.
            if (MoEPushHelper.getInstance().isFromMoEngagePlatform(remoteMessage.getData())) {
                MoEFireBaseHelper.Companion.getInstance().passPushPayload(getApplicationContext(), remoteMessage.getData());
            } else {
                Log.d(TAG, "onFirebaseMessageReceived: " + remoteMessage.toString());
                String imageUrl = null, title = null, subTitle = null,
                        message = null, returnURL = null;
                Bitmap bitmap = null;

                Map<String, String> data = remoteMessage.getData();
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                // When the data map has any entry, the notification block is ignored entirely,
                // even if the map lacks a title or body.
                if (data != null && data.size() > 0) {
                    imageUrl = data.get(Constants.FCM_IMAGE_URL);
                    title = data.get(Constants.FCM_TITLE);
                    subTitle = data.get(Constants.Subtitle);
                    message = data.get(Constants.FCM_BODY);
                    returnURL = data.get(Constants.FCM_RETURN_URL);
                    if (message == null) {
                        message = data.get("payload");
                    }

                    // With data present the title is never null after this fallback, so only a
                    // missing body (both body keys absent) stops the notification.
                    if (title == null) {
                        title = "KFC Singapore";
                    }
                } else if (notification != null) {
                    title = notification.getTitle();
                    message = notification.getBody();
                    Uri uri = notification.getImageUrl();
                    if (uri != null) {
                        imageUrl = uri.toString();
                    }

                }
                // Without both a title and a message nothing is shown and the message is dropped
                // silently.
                if (title != null && message != null) {
                    if (imageUrl != null && !imageUrl.equals("")) {
                        // Downloads on this callback's thread before posting; on failure bitmap
                        // stays null and the notification goes out without an image.
                        bitmap = getBitmapFromUrl(imageUrl);
                    }

                    if (returnURL == null) {
                        returnURL = "";
                    }

                    // Create an explicit intent for an Activity in your app
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a non-activity context;
                    // CLEAR_TOP reuses an existing MainActivity by clearing activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (returnURL != null && !returnURL.equals("") && !returnURL.equals(null)) {
                        intent.putExtra(Constants.FCM_RETURN_URL, returnURL);
                    }

                    // A random request code keeps each pending intent separate, so
                    // FLAG_UPDATE_CURRENT does not overwrite the return URL held by an earlier
                    // notification.
                    PendingIntent pIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id));
                    notificationBuilder.setSmallIcon(R.drawable.icon)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pIntent)
                            .setContentTitle(title)
                            .setContentText(message);
                    if (subTitle != null) {
                        notificationBuilder.setContentInfo(subTitle);
                    }

                    if (bitmap != null) {
                        notificationBuilder.setLargeIcon(bitmap);
                    }

                    // When expanded, the image is shown with the message repeated as summary text.
                    if (bitmap != null) {
                        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                        bigStyle.setSummaryText(message);
                        bigStyle.bigPicture(bitmap);
                        notificationBuilder.setStyle(bigStyle);
                    }

                    // With a fixed id of 0, each new notification from this path replaces the one
                    // before instead of stacking.
                    int notificationId = 0;
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
        } catch (Exception ex) {
            // Any failure here only gets logged, and the message is not shown.
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Blocking download that returns the decoded image, or null when the URL is malformed, the
     * request fails or the bytes cannot be decoded; the connection is wrapped so Firebase
     * Performance traces it.
     */
    public Bitmap getBitmapFromUrl(String imgUrl) {
        URL url;
        InputStream inputStream = null;
        Bitmap bmp = null;

        try {
            url = new URL(imgUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            bmp = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Log.d(TAG, "Error in getting notification image: " + e.toString());
        } finally {
            // Closed whether or not decoding succeeded; a close error is only logged and the
            // result is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Log.d(TAG, "Error in closing stream: " + ex.toString());
                }
            }
        }

        return bmp;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New FCM token : " + token);

        if (token != null) {
            PrefManager prefManager = new PrefManager(getApplicationContext());
            prefManager.setGcmToken(token);

            MoEFireBaseHelper.getInstance().passPushToken(getApplicationContext(), token);
        }
    }
}
