/*
 * Bridges JavaScript running in the app's WebView to native actions on the hosting MainActivity.
 * Each @JavascriptInterface method receives one string from the page and logs it; most then hand
 * work to an activity method through runOnUiThread, because WebView calls these methods on a
 * background thread rather than the main thread. Several methods skip arguments that are null,
 * empty or the literal text "undefined". Analytics payloads go to Firebase, MoEngage and Facebook
 * helpers, while addEventToPrimaryCalendar does its own work: it parses JSON event data and writes
 * an event plus an alert reminder into the device's primary calendar.
 */
package com.cyvoria.kfc.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.moengage.core.MoECoreHelper;
import com.cyvoria.kfc.MainActivity;
import com.cyvoria.kfc.models.CalendarEventData;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class WebAppInterface {
    /**
     * The one activity that every bridge call acts on, held for this object's whole lifetime.
     */
    final MainActivity mActivity;
    private static final String TAG = WebAppInterface.class.getSimpleName();

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Activity activity) {
        // The cast means the caller must pass a MainActivity; any other Activity throws
        // ClassCastException here, at construction.
        mActivity = (MainActivity) activity;
    }

    /**
     * The page's user id is only written to the log; nothing else happens with it.
     */
    @JavascriptInterface
    public void userId(String userId) {
        Log.d(TAG, "userId-   " + userId);
    }

    @JavascriptInterface
    public void deviceToken(String deviceIdType) {
        Log.d(TAG, "PageType-   " + deviceIdType);
        try {
            if (mActivity != null && Utility.isNotNullOrEmpty(deviceIdType)) {
                // The try covers only posting the runnable, so an exception thrown later inside
                // sendDeviceToken surfaces on the UI thread rather than in this catch.
                mActivity.runOnUiThread(() -> mActivity.sendDeviceToken(deviceIdType));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void placeorder(String purchaseId) {
        Log.d(TAG, "placeorder-   " + purchaseId);
        if(mActivity != null) {
            mActivity.runOnUiThread(mActivity::ratingDialog);
        }
    }

    @JavascriptInterface
    public void addToCart(String cart) {
        Log.d(TAG, "addToCart-   " + cart);
        if (mActivity != null) {
            mActivity.runOnUiThread(mActivity::onVibrate);
        }

    }

    @JavascriptInterface
    public void updateApp(String appVersion) {
        Log.d(TAG, "updateApp-   " + appVersion);
        // The literal text "undefined" is treated as no value, the same as null or empty, so the
        // popup never shows for a missing version.
        if (mActivity != null && Utility.isNotNullOrEmpty(appVersion) && !appVersion.equals("undefined")) {
            mActivity.runOnUiThread(() -> mActivity.showUpdatePopup(appVersion));
        }
    }

    @JavascriptInterface
    public void openExternalLink(String url) {
        Log.d(TAG, "openExternalLink-   " + url);
        if (mActivity != null && Utility.isNotNullOrEmpty(url) && !url.equals("undefined")) {
            // Opens the url through openExternalURL, unlike openLinkInApp below, which hands the
            // same kind of checked url to openInOtherApp.
            mActivity.runOnUiThread(() -> mActivity.openExternalURL(url));
        }
    }

    @JavascriptInterface
    public void openLinkInApp(String url) {
        Log.d(TAG, "openExternalLink-   " + url);
        if (mActivity != null && Utility.isNotNullOrEmpty(url) && !url.equals("undefined")) {
            mActivity.runOnUiThread(() -> mActivity.openInOtherApp(url));
        }
    }

    /**
     * Purchase data is only logged.
     */
    @JavascriptInterface
    public void logPurchase(String purchaseData) {
        Log.d(TAG, "logPurchase-   " + purchaseData);
    }

    @JavascriptInterface
    public void signInWithGoogle(String message) {
        Log.d(TAG, "signInWithGoogle-   " + message);
        if (mActivity != null && Utility.isNotNullOrEmpty(message) && !message.equals("undefined")) {
            mActivity.runOnUiThread(() -> mActivity.signInWithGoogle(message));
        }
    }

    @JavascriptInterface
    public void TrackOrderPlaced(String pageType) {
        Log.d(TAG, "TrackOrderPlaced-   " + pageType);
    }

    @JavascriptInterface
    public void addEventToPrimaryCalendar(String pageData) {
        Log.d(TAG, "addEventToPrimaryCalendar-   " + pageData);

        // Without WRITE_CALENDAR the method does nothing at all: no permission request and no
        // toast.
        int res = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR);

        if (res == PackageManager.PERMISSION_GRANTED) {
            if (mActivity != null && Utility.isNotNullOrEmpty(pageData) && !pageData.equals("undefined")) {

                // Gson fills CalendarEventData from the JSON fields; a JSON text of null yields a
                // null object, which the check below skips, while malformed JSON makes fromJson
                // throw out of this method.
                CalendarEventData calendarEvent = new Gson().fromJson(pageData, CalendarEventData.class);

                // The android.icu formatter and time zone classes need API 24, so older devices
                // add nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // Dates must match this pattern down to the minute, and parsing reads them in
                    // the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

                    Date startDate = null,endDate = null ;

                    if(calendarEvent !=null){
                        try {
                            startDate = sdf.parse(calendarEvent.startDate);
                            endDate = sdf.parse(calendarEvent.endDate);

                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                            String start_date = sdf.format(startDate);
                            String end_date = sdf.format(endDate);

                            sdf.setTimeZone(TimeZone.getDefault());

                            // set UTC to current timezone to display in date object as currnet timezone.
                            Date localStartDate = sdf.parse(start_date);
                            Date localEndDate = sdf.parse(end_date);

                            start_date = sdf.format(localStartDate);
                            end_date = sdf.format(localEndDate);

                            sdf.parse(start_date);
                            sdf.parse(end_date);

                            // The year, month, day, hour and minute of the parsed start are copied
                            // into a fresh Calendar in the default zone. set leaves that
                            // Calendar's seconds and milliseconds from the moment getInstance ran,
                            // so a start of 18:30 becomes 18:30 plus the current second and
                            // millisecond.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startDate);
                            Calendar startCalendar = Calendar.getInstance();

                            startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH),
                                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                            long startTime = startCalendar.getTimeInMillis();
                            // The same copy is made for the end time, reusing the calendar object,
                            // so endTime is derived exactly like startTime.
                            calendar.setTime(endDate);
                            Calendar endCalendar = Calendar.getInstance();
                            endCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH),
                                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                            long endTime = endCalendar.getTimeInMillis();
                            try{
                                // The event is stored with the device's default zone id, matching
                                // the zone the times were parsed in.
                                String timeZone = java.util.TimeZone.getDefault().getID();

                                ContentResolver cr = mActivity.getContentResolver();
                                long calendarId;
                                // Picks the first calendar flagged IS_PRIMARY = 1. If none exists,
                                // moveToFirst returns false and getLong throws, which lands in the
                                // catch below and shows the failure toast.
                                try (Cursor calendars = cr.query(CalendarContract.Calendars.CONTENT_URI,
                                        new String[]{CalendarContract.Calendars._ID},
                                        CalendarContract.Calendars.IS_PRIMARY + " = ?", new String[]{"1"}, null)) {
                                    calendars.moveToFirst();
                                    calendarId = calendars.getLong(0);
                                }
                                ContentValues values = new ContentValues();
                                values.put(CalendarContract.Events.DTSTART, startTime);
                                values.put(CalendarContract.Events.DTEND, endTime);
                                values.put(CalendarContract.Events.TITLE, calendarEvent.title);
                                values.put(CalendarContract.Events.DESCRIPTION, calendarEvent.description);
                                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
                                values.put(CalendarContract.Events.EVENT_LOCATION, calendarEvent.address);
                                // The provider returns the new event's URI, whose last path
                                // segment is the row id; a null URI throws and also ends in the
                                // failure toast.
                                Uri uri= cr.insert(CalendarContract.Events.CONTENT_URI, values);
                                long eventID = Long.parseLong(uri.getLastPathSegment());

                                ContentValues reminderValues = new ContentValues();
                                // The reminder is tied to the new event by its id and uses an
                                // on-screen alert.
                                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
                                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

                                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                                builder.appendPath("time");
                                ContentUris.appendId(builder, startTime);
                                Toast.makeText(mActivity, "Event has been added to device calendar",Toast.LENGTH_SHORT).show();
                            }catch (Exception e){
                                Log.e(TAG, "addEventToPrimaryCalendar failed", e);
                                Toast.makeText(mActivity, "Event could not be added to device calendar",Toast.LENGTH_SHORT).show();
                            }


                        } catch (ParseException ex) {

                        }
                    }


                }
            }
        }
    }

    @JavascriptInterface
    public void firebaseLogEvent(String logData) {
        // The raw log payload is used as the log message itself, and the Firebase event is logged
        // directly on the bridge thread without posting to the UI thread.
        Log.d("firebaseLogEvent --> ",logData);
        if(mActivity != null) {
            FirebaseHelper.logFirebaseEvent(FirebaseAnalytics.getInstance(mActivity), logData);
        }
    }

    @JavascriptInterface
    public void biometricsEvent(String type) {
        Log.d("biometricsEvent --> ",type);
        if(mActivity != null && Utility.isNotNullOrEmpty(type) && !type.equals("undefined")) {
            // The try sits inside the runnable, so exceptions from authenticateTokenStore are
            // logged on the UI thread instead of crashing the app.
            mActivity.runOnUiThread(() -> {
                try {
                    mActivity.authenticateTokenStore(type);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            });
        }
    }

    @JavascriptInterface
    public void biometricsLoginEvent(String type) {
        // The type argument is only logged; biometric sign-in runs regardless of its value.
        Log.d("bioLoginEvent --> ",type);
        if(mActivity != null) {
            mActivity.runOnUiThread(() -> {
                try {
                    mActivity.signInWithBiomatric();
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            });
        }
    }

    @JavascriptInterface
    public void logout(String value) {
        Log.d(TAG, "logout: " + value);
        // Unlike most methods here, this one runs the MoEngage logout directly on the calling
        // thread; the value is only logged.
        MoECoreHelper.INSTANCE.logoutUser(mActivity);
    }

    @JavascriptInterface
    public void moEngageLogEvent(String logData) {
        Log.d("moEngageLogEvent-  ",logData);
        if(mActivity != null) {
            // Payload parsing happens inside the UI-thread runnable, so any failure is logged
            // there rather than passed back to the page.
            mActivity.runOnUiThread(() -> {
                try {
                    MoEngageHelper.processMoEngagePayload(mActivity, logData);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            });
        }
    }

    @JavascriptInterface
    public void qrCodeDownload(String url) {
        Log.d(TAG, "qrCodeDownload: " + url);
        if(mActivity != null) {
            // Saving the QR code runs on the UI thread, and any failure is logged, not reported to
            // the page.
            mActivity.runOnUiThread(() -> {
                try {
                    Utility.saveQrCodeToGallery(mActivity, url);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            });
        }
    }

    @JavascriptInterface
    public void facebookLogEvent(String logData) {
        Log.d("facebookLogEvent-  ",logData);
        if(mActivity != null) {
            // Same pattern as the MoEngage bridge: the Facebook payload is processed on the UI
            // thread, with failures logged.
            mActivity.runOnUiThread(() -> {
                try {
                    FacebookHelper.logFacebookAnalytics(mActivity, logData);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            });
        }
    }

    @JavascriptInterface
    public void increaseBrightness(String message) {
        // The message argument is ignored; each call just raises screen brightness through the
        // activity.
        Log.d(TAG, "increaseBrightness called");
        if (mActivity != null) {
            mActivity.runOnUiThread(mActivity::increaseBrightness);
        }
    }

    @JavascriptInterface
    public void restoreBrightness(String message) {
        // The message argument is ignored; each call hands brightness back to the activity's
        // restoreBrightness.
        Log.d(TAG, "restoreBrightness called");
        if (mActivity != null) {
            mActivity.runOnUiThread(mActivity::restoreBrightness); 
        }
    }
}
