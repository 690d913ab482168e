/*
 * Runs once per app process to set up Firebase, the default notification channel and the MoEngage
 * SDK with its push settings. It then runs an install-or-update check and asks Firebase for the
 * FCM registration token. The token comes back later on a listener and is saved through
 * PrefManager, the same store KfcFirebaseMessagingService.onNewToken writes when the token
 * changes, so startup code must not expect it to be stored yet.
 */
package com.cyvoria.kfc;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.moengage.core.DataCenter;
import com.moengage.core.MoEngage;
import com.moengage.core.config.FcmConfig;
import com.moengage.core.config.NotificationConfig;
import com.cyvoria.kfc.util.PrefManager;
import com.cyvoria.kfc.util.Utility;

public class MyKfcApplication extends Application {
    public static Context context;
    private static final String TAG = MyKfcApplication.class.getSimpleName();

    public void onCreate() {
        super.onCreate();
        // Must come before FirebaseMessaging.getInstance() below, which depends on the default
        // FirebaseApp being initialized.
        FirebaseApp.initializeApp(this);
        // The channel KfcFirebaseMessagingService posts on; without it Android 8+ drops them.
        String channelId = getString(R.string.default_notification_channel_id);
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every launch.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(channelId).build());
        // MoEngage must be initialized here because KfcFirebaseMessagingService calls its helpers
        // for every incoming message and every new token.
        MoEngage.Builder moeBuilder =
                new MoEngage.Builder(this, "YOUR_MOENGAGE_APP_ID", DataCenter.DATA_CENTER_2)
                        // push notification configuration
                        .configureNotificationMetaData(new NotificationConfig(
                                R.mipmap.ic_launcher,
                                R.mipmap.ic_launcher,
                                R.color.accent, // notification color as defined in resources
                                true,
                                true,
                                true,
                                true
                        ))
                        // Fcm configuration
                        .configureFcm(new FcmConfig(
                                false
                        ));

        // initialize the default MoEngage instance
        MoEngage.initialiseDefaultInstance(moeBuilder.build());

        Utility.validateAppInstallOrUpdate(this);

        // fetch the FCM token and save it in shared preferences
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed fetch stores nothing, so whatever token PrefManager held
                            // before stays in place.
                            if (!task.isSuccessful()) {
                                Log.d("a", "Issues in firebase", task.getException());
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.d(TAG, "Old FCM token/same token : " + token);
                            if (token != null) {
                                PrefManager prefManager = new PrefManager(getApplicationContext());
                                prefManager.setGcmToken(token);
                            }
                        }
                    });
        } catch (Exception e) {
            // Only catches errors thrown while starting the request; the listener runs later,
            // outside this try.
            Log.d(TAG, "Firebase ex-- " + e.toString());
        }
    }
}
