/*
 * Robolectric tests for the JavaScript bridge's calendar and QR-code actions and for Utility's
 * install-or-update check. Each test starts MainActivity through AppTestSupport and then inspects
 * what the app left behind: rows recorded by the shadow content resolver, the latest toast,
 * PrefManager values, or the MoEngage default instance. The saveQrCode helper registers an output
 * stream in advance at the row id the next MediaStore insert will receive, so the image bytes the
 * app writes can be read back.
 */
package com.cyvoria.kfc;

import static com.cyvoria.kfc.AppTestSupport.bridge;
import static com.cyvoria.kfc.AppTestSupport.startMain;
import static com.cyvoria.kfc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.cyvoria.kfc.util.PrefManager;
import com.cyvoria.kfc.util.Utility;
import com.moengage.core.MoEngage;
import com.moengage.core.model.AppStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * The WRITE_CALENDAR permission decides everything here: without it no row is inserted, and
     * with it an event row goes into the primary calendar followed by a reminder row that points
     * at the new event.
     */
    @Test
    public void calendarEventIsAddedWithAReminderOnlyWithThePermission() throws Exception {
        MainActivity activity = startMain();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        String event = "{\"title\":\"Pick-up\",\"description\":\"Order 42\",\"address\":\"1 Main St\","
                + "\"startDate\":\"2026/12/24 10:30\",\"endDate\":\"2026/12/24 11:15\"}";

        bridge(activity).addEventToPrimaryCalendar(event);
        // The permission has not been granted yet, so the first call must not touch the content
        // resolver.
        assertTrue(resolver.getInsertStatements().isEmpty());

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        RoboCursor primary = new RoboCursor();
        primary.setColumnNames(List.of(CalendarContract.Calendars._ID));
        primary.setResults(new Object[][]{{5L}});
        // The primary-calendar query returns a single row with _ID 5, and that id must come back
        // as the event's CALENDAR_ID.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, primary);
        resolver.setNextDatabaseIdForInserts(7); // the event row gets id 8
        bridge(activity).addEventToPrimaryCalendar(event);
        List<ShadowContentResolver.InsertStatement> rows = resolver.getInsertStatements();
        // Exactly two inserts: the event comes first and the reminder second, because the
        // reminder's EVENT_ID needs the id of the event row.
        assertEquals(2, rows.size());
        assertEquals(CalendarContract.Events.CONTENT_URI, rows.get(0).getUri());
        ContentValues values = rows.get(0).getContentValues();
        assertEquals("Pick-up", values.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Order 42", values.getAsString(CalendarContract.Events.DESCRIPTION));
        assertEquals("1 Main St", values.getAsString(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(5L, (long) values.getAsLong(CalendarContract.Events.CALENDAR_ID));
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.DECEMBER, 24, 10, 30, 0);
        // Calendar.set keeps the current milliseconds, so both sides are compared in whole minutes
        // by dividing by 60000.
        assertEquals(start.getTimeInMillis() / 60000, values.getAsLong(CalendarContract.Events.DTSTART) / 60000);
        // 10:30 to 11:15 on the same day is 45 minutes.
        assertEquals(45, (values.getAsLong(CalendarContract.Events.DTEND) - values.getAsLong(CalendarContract.Events.DTSTART)) / 60000);

        assertEquals(CalendarContract.Reminders.CONTENT_URI, rows.get(1).getUri());
        // The id given is 7, so the event insert gets 7 + 1 = 8.
        assertEquals(8L, (long) rows.get(1).getContentValues().getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT,
                (int) rows.get(1).getContentValues().getAsInteger(CalendarContract.Reminders.METHOD));

        // 24-hour times: a noon start stays at noon.
        bridge(activity).addEventToPrimaryCalendar(event.replace("10:30", "12:30"));
        start.set(Calendar.HOUR_OF_DAY, 12);
        // Index 2 is used because indexes 0 and 1 hold the event and reminder from the previous
        // call.
        assertEquals(start.getTimeInMillis() / 60000,
                resolver.getInsertStatements().get(2).getContentValues().getAsLong(CalendarContract.Events.DTSTART) / 60000);
    }

    /** Calls the bridge's qrCodeDownload and returns what was written into MediaStore, or null. */
    private static byte[] saveQrCode(MainActivity activity, String url) throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The number of earlier inserts is recorded so this call's row can be found at index
        // inserted, after any rows from earlier calls.
        int inserted = resolver.getInsertStatements().size();
        // For example, with 2 earlier inserts the next id is 3, and the stream below is registered
        // at the image URI ending in 3.
        resolver.setNextDatabaseIdForInserts(inserted); // the image row gets id inserted + 1
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserted + 1), saved);
        // The old toast is cleared so one left by an earlier call cannot end the wait too soon.
        ShadowToast.reset();
        bridge(activity).qrCodeDownload(url);
        // The save finishes after qrCodeDownload returns, and a toast appears whether it succeeds
        // or fails, so any new toast marks the end.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        List<ShadowContentResolver.InsertStatement> rows = resolver.getInsertStatements();
        // No new insert means no image was stored.
        if (rows.size() == inserted) {
            return null;
        }
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(inserted).getUri());
        assertEquals("image/png", rows.get(inserted).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        return saved.toByteArray();
    }

    @Test
    public void qrCodeFromAServerOrADataUrlIsSavedToTheGallery() throws Exception {
        MainActivity activity = startMain();
        // A local server that returns a PNG at /qr.png, so the download path runs without the
        // internet.
        HttpServer server = AppTestSupport.servePng("/qr.png");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/qr.png";
            byte[] saved = saveQrCode(activity, url);
            assertTrue(saved.length > 0);
            assertEquals("QR code saved to gallery", ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is stopped in finally so it is shut down even if an assertion fails.
            server.stop(0);
        }
        // The launcher icon's PNG is used as a data URL. NO_WRAP keeps the Base64 text free of
        // line breaks, which Base64.DEFAULT would insert.
        byte[] fromDataUrl = saveQrCode(activity, "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png")), Base64.NO_WRAP));
        assertTrue(fromDataUrl.length > 0);
    }

    @Test
    public void urlWithNoImageSavesNothing() throws Exception {
        MainActivity activity = startMain();
        // Nothing serves this address, so the download fails, no MediaStore row is inserted and
        // the helper returns null.
        assertNull(saveQrCode(activity, "http://127.0.0.1:9/missing.png"));
        assertEquals("Could not save the QR code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartIsAnInstallAndAChangedVersionCodeAnUpdate() {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        MoEngage moEngage = MoEngage.getDefaultInstance();
        // MyKfcApplication has run once for this test: a fresh install.
        assertEquals(AppStatus.INSTALL, moEngage.getAppStatus());
        // An install date is recorded on first start, so it is not -1.
        assertNotEquals(-1, prefs.getInstallDate());
        assertEquals(BuildConfig.VERSION_CODE, prefs.getVersionCode());

        // The status is cleared so that any status the next call sets can be seen; with an
        // unchanged version code the call sets none.
        moEngage.setAppStatus(null);
        Utility.validateAppInstallOrUpdate(RuntimeEnvironment.getApplication());
        assertNull(moEngage.getAppStatus());

        // Storing a version code one below the build's makes the next check see an update, set
        // UPDATE and store the current code.
        prefs.setVersionCode(BuildConfig.VERSION_CODE - 1);
        Utility.validateAppInstallOrUpdate(RuntimeEnvironment.getApplication());
        assertEquals(AppStatus.UPDATE, moEngage.getAppStatus());
        assertEquals(BuildConfig.VERSION_CODE, prefs.getVersionCode());
    }
}
