/*
 * Helpers for analytics bookkeeping and for saving a QR code image. validateAppInstallOrUpdate and
 * updateInstallDateAndDeviceAttributes share the install date kept in PrefManager: the first
 * writes it on the first start, the second reports it to MoEngage. saveQrCodeToGallery works on a
 * new thread: it loads a bitmap from a data URL or over HTTP, writes it as PNG through MediaStore
 * and posts a Toast back to the UI thread.
 */
package com.cyvoria.kfc.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cyvoria.kfc.BuildConfig;
import com.moengage.core.analytics.MoEAnalyticsHelper;
import com.moengage.core.model.AppStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class Utility {
    private static final String TAG = Utility.class.getSimpleName();

    public static boolean isNotNullOrEmpty(String value) {
        // A whitespace-only string counts as non-empty.
        return value != null && !value.isEmpty();
    }

    /**
     * The first start stores the install date and reports a fresh install to MoEngage; a start
     * with another version code than the stored one reports an update. The current version code
     * is stored either way.
     */
    public static void validateAppInstallOrUpdate(Context context) {
        PrefManager prefManager = new PrefManager(context);
        // -1 means no install date has been stored yet, i.e. this is the first start.
        if (prefManager.getInstallDate() == -1) {
            prefManager.setInstallDate(System.currentTimeMillis());
            MoEAnalyticsHelper.INSTANCE.setAppStatus(context, AppStatus.INSTALL);
        } else if (prefManager.getVersionCode() != BuildConfig.VERSION_CODE) {
            MoEAnalyticsHelper.INSTANCE.setAppStatus(context, AppStatus.UPDATE);
        }
        // Written on every start, so an update is reported once per version change rather than on
        // each later start.
        prefManager.setVersionCode(BuildConfig.VERSION_CODE);
    }

    /**
     * Sets the identified user's install date and device id as MoEngage user attributes.
     */
    public static void updateInstallDateAndDeviceAttributes(Context context) {
        PrefManager prefManager = new PrefManager(context);
        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, "install_date", new Date(prefManager.getInstallDate()));
        MoEAnalyticsHelper.INSTANCE.setUserAttribute(context, "device_id", AppDataManager.getInstance(context).getDeviceId());
    }

    /**
     * Fetches the image behind an http(s) or data:image URL off the UI thread, saves it to the
     * device's gallery and tells the user with a Toast.
     */
    public static void saveQrCodeToGallery(Activity activity, String url) {
        // Network access is not allowed on the main thread, so the download and the save run on a
        // new thread.
        new Thread(() -> {
            boolean saved = false;
            try {
                Bitmap bitmap = url.startsWith("data:image")
                        ? decodeDataUrl(url)
                        : downloadBitmap(url);
                if (bitmap != null) {
                    ContentValues values = new ContentValues();
                    // The timestamp in the name makes each save a separate gallery entry.
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, "qr_code_" + System.currentTimeMillis() + ".png");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    ContentResolver resolver = activity.getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        // compress returns false when the PNG could not be written, and the Toast
                        // then reports the failure.
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "saveQrCodeToGallery: " + e);
            }
            String message = saved ? "QR code saved to gallery" : "Could not save the QR code";
            // Toasts must be shown from the UI thread, so the message is posted back to it.
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }).start();
    }

    private static Bitmap decodeDataUrl(String url) {
        // Everything after the first comma is the Base64 payload, e.g. "data:image/png;base64,XYZ"
        // yields "XYZ"; with no comma, indexOf returns -1 and the whole string is decoded.
        // decodeByteArray returns null for data it cannot read, which leaves saved false.
        byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Bitmap downloadBitmap(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            // Runs after the stream is closed, whether decoding succeeded or threw.
            connection.disconnect();
        }
    }
}
