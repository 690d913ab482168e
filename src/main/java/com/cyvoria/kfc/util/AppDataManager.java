/*
 * Holds one process-wide instance that, on first access, builds a Retrofit client for KFCService
 * against Constants.BASE_URL with Gson conversion. It also reads the system Android ID and derives
 * a second identifier, which is kept in an app-private file so it survives restarts. The context
 * of the first getInstance call is used for all of this, and later contexts are ignored. A static
 * network flag and an in-memory force-update flag are state that other code sets and reads, and
 * neither is persisted.
 */
package com.cyvoria.kfc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cyvoria.kfc.service.KFCService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.UUID;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppDataManager {
    /**
     * Created lazily by initialize and never replaced afterwards.
     */
    private static AppDataManager uniqueInstance;
    private static final String INSTALLATION = "KFCVietnamAndroidApp";

    public static final String FIXED_ANDROID_ID = "9774d56d672e568c";
    /**
     * Static, so it is independent of the instance. It defaults to true until setNetworkAvailable
     * is called.
     */
    private static boolean networkAvailable = true;

    private final Vibrator vibrator;
    private final KFCService api;
    private final String deviceId;
    private final String punchAppDeviceID;

    /**
     * Kept only in memory, so it starts false on each process start.
     */
    private boolean isForceUpdateNeeded = false;

    private AppDataManager(Context context) {

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        deviceId = getDeviceId(context);
        punchAppDeviceID = getPunchAppDeviceID(context);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(KFCService.class);
    }

    /**
     * Synchronized so that two threads racing through getInstance cannot each build an instance;
     * only the first call constructs it.
     */
    private static synchronized void initialize(Context context) {
        if (uniqueInstance == null) {
            uniqueInstance = new AppDataManager(context);
        }
    }

    public static AppDataManager getInstance(Context context) {
        initialize(context);
        return uniqueInstance;
    }

    public boolean isForceUpdateNeeded() {
        return isForceUpdateNeeded;
    }

    public void setForceUpdateNeeded(boolean forceUpdateNeeded) {
        isForceUpdateNeeded = forceUpdateNeeded;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPunchDeviceId() {
        return punchAppDeviceID;
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    public KFCService getKFCService() {
        return api;
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public static void setNetworkAvailable(boolean networkAvailable) {
        AppDataManager.networkAvailable = networkAvailable;
    }

    /**
     * Returns the ANDROID_ID setting, or null when the lookup throws.
     */
    private String getDeviceId(Context context) {
        String android_id;
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("deviceId---", android_id);
        } catch (Exception e) {
            android_id = null;
            Log.d("deviceId---", e.toString());
        }
        return android_id;
    }

    /**
     * Computed once per installation: the first call builds a UUID from the hash codes of the
     * device identifier and the package name, then writes it to the file, and later calls return
     * the file's contents unchanged. Each int hash is sign-extended to a long, so hashes 1 and 2
     * give 00000000-0000-0001-0000-000000000002. Any exception yields the empty string. If only
     * the write fails, the new UUID is still returned but is computed again on the next launch.
     */
    private String getPunchAppDeviceID(Context context) {
        String sID = "";
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                UUID uuid = new UUID(getDeviceUniqueId(context).hashCode(),
                        context.getApplicationContext().getPackageName().hashCode());
                sID = uuid.toString();
                writeInstallationFile(installation, sID);
            } else {
                sID = readInstallationFile(installation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset, matching the getBytes call in
        // writeInstallationFile.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation, String sID) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(sID.getBytes());
        out.close();
    }

    /**
     * Prefers the telephony device ID, which is only requested when READ_PHONE_STATE is granted. A
     * null or empty result falls through to getAndroidId.
     */
    private static String getDeviceUniqueId(Context context) {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            imei = telephonyManager.getDeviceId();
        }

        if (imei != null && !imei.equals("")) {
            return imei;
        } else {
            return getAndroidId(context);
        }
    }

    private static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An Android ID equal to FIXED_ANDROID_ID is not used; the build serial, or a random
        // value, takes its place.
        return (androidId.equalsIgnoreCase(FIXED_ANDROID_ID) ? getSerialBuildId() : androidId);
    }

    private static String getSerialBuildId() {
        if (!TextUtils.isEmpty(Build.SERIAL)) {
            return Build.SERIAL;
        } else {
            return getRandomId();
        }
    }

    /**
     * Differs on every call, so an identifier derived from it stays stable only through the
     * installation file.
     */
    private static String getRandomId() {
        return String.valueOf(new Random().nextLong());
    }
}
