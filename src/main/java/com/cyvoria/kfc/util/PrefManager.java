/*
 * Wraps one private SharedPreferences file holding a unique token, a push token, the install date
 * and the version code. Each getter has a default that marks its value as never stored.
 */
package com.cyvoria.kfc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    SharedPreferences pref;
    /**
     * Reassigned on every setter call; it holds no pending changes between calls.
     */
    SharedPreferences.Editor editor;
    final Context context;

    final int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "KFC-SG-Welcome";
    private static final String Bio_Unique_Token_Val = "BioUniqueTokenVal";
    private static final String GCM_TOKEN = "GCM_TOKEN";
    /** What getGcmToken returns while no token is stored. */
    public static final String NO_GCM_TOKEN = "defaultStringIfNothingFound";
    private static final String INSTALL_DATE = "app_Install_date";
    private static final String VERSION_CODE = "app_Version_code";

    public PrefManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public void setUniquTokenValue(String uniquToken) {
        editor = pref.edit();
        editor.putString(Bio_Unique_Token_Val, uniquToken);
        // commit writes synchronously, so the token is on disk when this returns.
        editor.commit();
    }
    public String getUniquTokenValue() {
        return pref.getString(Bio_Unique_Token_Val, "");
    }
    public void setGcmToken(String token) {
        editor = pref.edit();
        editor.putString(GCM_TOKEN, token);
        // apply writes asynchronously, unlike the other setters, but an immediate getGcmToken
        // still sees the new value in memory.
        editor.apply();
    }

    public String getGcmToken() {
        return pref.getString(GCM_TOKEN, NO_GCM_TOKEN);
    }
    public void setInstallDate(long install_date){
        editor = pref.edit();
        editor.putLong(INSTALL_DATE, install_date);
        editor.commit();
    }
    public long getInstallDate(){
        // -1 means no install date has been stored yet.
        return pref.getLong(INSTALL_DATE, -1);
    }

    public void setVersionCode(int versionCode){
        editor = pref.edit();
        editor.putInt(VERSION_CODE, versionCode);
        editor.commit();
    }
    public int getVersionCode(){
        // -1 means no version code has been stored yet.
        return pref.getInt(VERSION_CODE, -1);
    }

}
