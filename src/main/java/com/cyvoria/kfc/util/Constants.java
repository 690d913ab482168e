/*
 * Shared compile-time strings for server endpoints, notification payload keys, the in-app URL
 * scheme and analytics names, plus one mutable check-in flag.
 */
package com.cyvoria.kfc.util;

public class Constants {
    /**
     * Ends with a slash, which Retrofit requires of a base URL and which lets the paths below be
     * appended directly.
     */
    public static final String BASE_URL = "https://www.shop.example/";
    public static final String LANDING_URL = BASE_URL + "mobileapp";
    public static final String GOOGLE_LOGIN_URL=BASE_URL+"api/appgooglelogin";
    public static final String BIOMATRIC_LOGIN_URL=BASE_URL+"api/biometricsValidate";
    public static final String CHEKIN_URL = "";
    public static final String FCM_TITLE="title";
    public static final String FCM_BODY="body";
    public static final String FCM_RETURN_URL="returnURL";
    public static final String FCM_IMAGE_URL="img_url";
    public static final String Subtitle = "subtitle";
    public static final String APP_SCHEME = "kfc-sg://";
    public static final String CONFIG_VERSION="6.35";
    public static final String MoEngageWorkspaceId= "YOUR_MOENGAGE_WORKSPACE_ID";


    /**
     * Not final: this is a static flag that any code can change, and it only returns to false when
     * the process restarts.
     */
    public static boolean IS_CHECKIN_SUCCESS = false;

    public static class FirebaseAnalyticsEvents {
        public static String AppOpen = "appOpen";
    }
}
