/*
 * Hosts a web storefront in a single WebView and exposes native features to it. onCreate
 * configures the WebView, attaches the page clients and the JavaScript bridge, and asks for
 * calendar and notification permissions. It then posts device data to the landing page. Requests
 * the page makes through the bridge arrive here as public methods; several start another activity
 * or dialog whose answer comes back later through onActivityResult, onRequestPermissionsResult or
 * a biometric callback, so fields such as uploadMessageAboveL, geolocationCallback and
 * googleReturnUrl carry the pending request between the call and its answer. Backend calls are
 * enqueued asynchronously and only logged.
 */
package com.cyvoria.kfc;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.cyvoria.kfc.models.DeviceData;
import com.cyvoria.kfc.models.UserData;
import com.cyvoria.kfc.util.AppDataManager;
import com.cyvoria.kfc.util.Constants;
import com.cyvoria.kfc.util.CustomWebChromeClient;
import com.cyvoria.kfc.util.CustomWebViewClient;
import com.cyvoria.kfc.util.LocationListener;
import com.cyvoria.kfc.util.PrefManager;
import com.cyvoria.kfc.util.UpdateClickListener;
import com.cyvoria.kfc.util.WebAppInterface;
import com.cyvoria.kfc.util.WebViewClientListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements LocationListener, WebViewClientListener, UpdateClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /** The name the page calls the bridge under: window.Android.&lt;method&gt;(...). */
    public static final String JAVASCRIPT_INTERFACE = "Android";
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell answers apart, so
     * each must stay distinct from the others handled by the same method.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;
    private static final int GOOGLE_SIGN_IN_REQUEST = 2;
    private static final int LOCATION_PERMISSION_REQUEST = 3;
    private static final int STARTUP_PERMISSIONS_REQUEST = 4;
    /**
     * The same authenticator set is used to report availability to the page and to build the
     * prompt, so the reported status matches what the prompt will accept.
     */
    private static final int BIOMETRIC_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    /** Set by CustomWebChromeClient when the page opens a file chooser; answered in onActivityResult. */
    public ValueCallback<Uri[]> uploadMessageAboveL;

    private WebView webView;
    private ProgressBar progressBar;
    private AppDataManager appDataManager;
    private PrefManager prefManager;
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;
    /**
     * Holds the window brightness from before increaseBrightness so restoreBrightness can put it
     * back; BRIGHTNESS_OVERRIDE_NONE means the system setting applies.
     */
    private float previousBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    /**
     * Kept so onCancel can dismiss the dialog that showUpdatePopup showed.
     */
    private AlertDialog updateDialog;
    /**
     * The return URL given to signInWithGoogle, held until the sign-in activity answers and then
     * sent along in UserData.
     */
    private String googleReturnUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appDataManager = AppDataManager.getInstance(this);
        prefManager = new PrefManager(this);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page and for the bridge registered below to be callable at
        // all.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // The compat setter is only called where the installed WebView reports the feature, since
        // it is not available on every WebView build.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
            WebSettingsCompat.setPaymentRequestEnabled(settings, true);
        }
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(true);
        // With multiple-window support on, window.open calls are routed to the chrome client's
        // onCreateWindow instead of loading in place.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        webView.setWebViewClient(new CustomWebViewClient(this, this));
        webView.setWebChromeClient(new CustomWebChromeClient(this, this, findViewById(R.id.webViewContainer)));
        // A JavaScript interface becomes visible to the page from the next page load, which is why
        // it is registered before openLandingPage posts the first URL.
        webView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE);

        FirebaseAnalytics.getInstance(this).logEvent(Constants.FirebaseAnalyticsEvents.AppOpen, null);
        // Permissions are requested without waiting for the answer; the landing page starts
        // loading at the same time.
        requestStartupPermissions();
        openLandingPage();
    }

    /**
     * Adding a calendar event needs WRITE_CALENDAR, and READ_CALENDAR to find the primary calendar;
     * notifications need POST_NOTIFICATIONS on Android 13+.
     */
    private void requestStartupPermissions() {
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so older devices are asked for
        // the two calendar permissions alone.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        ActivityCompat.requestPermissions(this, permissions, STARTUP_PERMISSIONS_REQUEST);
    }

    /**
     * Posts the device data to the landing page; returnUrl is the notification's returnURL, or ""
     * when the app was opened normally.
     */
    private void openLandingPage() {
        // The extra is present when the activity is opened from a notification; otherwise it is
        // null and is sent as "".
        String returnUrl = getIntent().getStringExtra(Constants.FCM_RETURN_URL);
        DeviceData deviceData = new DeviceData(returnUrl != null ? returnUrl : "", appDataManager.getDeviceId());
        // One status from canAuthenticate is split into two flags. Example: a device with a sensor
        // but nothing enrolled returns BIOMETRIC_ERROR_NONE_ENROLLED, giving available true and
        // enrolled false; a device without a sensor gives both false.
        int biometricStatus = BiometricManager.from(this).canAuthenticate(BIOMETRIC_AUTHENTICATORS);
        deviceData.setBiometricAvailable(biometricStatus != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && biometricStatus != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        deviceData.setBiometricEnrolled(biometricStatus == BiometricManager.BIOMETRIC_SUCCESS);
        // The JSON goes out as the POST body of the first page load, so the page knows the device
        // id and biometric state from its first request.
        webView.postUrl(Constants.LANDING_URL, new Gson().toJson(deviceData).getBytes());
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageLoadFinished() {
        // Hides the startup progress bar once the client reports a finished page; nothing here
        // shows it again.
        progressBar.setVisibility(View.GONE);
    }

    public void openImageChooserActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The pick comes back in onActivityResult under FILE_CHOOSER_REQUEST and is handed to
        // uploadMessageAboveL.
        startActivityForResult(Intent.createChooser(intent, "Choose an image"), FILE_CHOOSER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's pending chooser is answered exactly once: a picked image gives a one-element
        // array, while a cancel or an empty result gives null. Clearing the field afterwards keeps
        // a later result from answering again.
        if (requestCode == FILE_CHOOSER_REQUEST && uploadMessageAboveL != null) {
            Uri[] results = resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()}
                    : null;
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        } else if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            // Runs for every result, including a cancel; the sign-in task then fails and
            // onGoogleSignInResult only logs the status code.
            onGoogleSignInResult(data);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // With fine location already granted, the origin is allowed at once; retain false means
        // WebView does not remember the choice and asks again next time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            // Origin and callback are held until onRequestPermissionsResult delivers the user's
            // answer.
            geolocationOrigin = origin;
            geolocationCallback = callback;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request has a pending answer; the startup permission results need no
        // follow-up. An empty grantResults, as when the dialog is interrupted, counts as denied.
        if (requestCode == LOCATION_PERMISSION_REQUEST && geolocationCallback != null) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            // Cleared so a repeated result cannot invoke the same callback twice.
            geolocationCallback = null;
        }
    }

    /** Opens a link another app handles; "intent:" links are parsed as intents. */
    public void openInOtherApp(String url) {
        try {
            // A link such as "tel:123" becomes an ACTION_VIEW intent; parse errors and the lack of
            // a handling app both land in the catch and show the toast.
            Intent intent = url.startsWith("intent:")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "openInOtherApp: " + e);
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show();
        }
    }

    public void openExternalURL(String url) {
        openInOtherApp(url);
    }

    private void openStorePage(String packageName) {
        try {
            // The market: scheme opens the store app; without one, ActivityNotFoundException falls
            // back to the store's web page through openExternalURL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openExternalURL("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public void onVibrate() {
        // A 100 ms vibration through the Vibrator that AppDataManager holds.
        appDataManager.getVibrator().vibrate(100);
    }

    public void increaseBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Saved before forcing full brightness so restoreBrightness can return to it.
        previousBrightness = params.screenBrightness;
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(params);
    }

    public void restoreBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = previousBrightness;
        getWindow().setAttributes(params);
    }

    public void ratingDialog() {
        // Rate now opens this app's own store listing via openStorePage; Later only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Enjoying the app?")
                .setMessage("Please take a moment to rate us.")
                .setPositiveButton("Rate now", (dialog, which) -> openStorePage(getPackageName()))
                .setNegativeButton("Later", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Offers the update only when appVersion is newer than this build, compared number by number. */
    public void showUpdatePopup(String appVersion) {
        // Nothing is shown when the offered version is equal or older; see isNewerVersion for how
        // the two are compared.
        if (!isNewerVersion(appVersion, BuildConfig.VERSION_NAME)) {
            return;
        }
        // A forced update makes the dialog non-cancelable and leaves out the Later button, so
        // Update is the only way out.
        boolean forceUpdate = appDataManager.isForceUpdateNeeded();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage("A new version of the app is available.")
                .setCancelable(!forceUpdate)
                .setPositiveButton("Update", (dialog, which) -> onUpdate(getPackageName()));
        if (!forceUpdate) {
            builder.setNegativeButton("Later", (dialog, which) -> onCancel());
        }
        // show() returns the dialog, kept so onCancel can close it.
        updateDialog = builder.show();
    }

    /**
     * Compares dotted versions part by part as integers, treating a missing part as 0. Examples:
     * "2.10" against "2.9" gives true at the second part (10 > 9); "1.2" against "1.2.0" is equal
     * and gives false; a part such as "2b" throws NumberFormatException and also gives false.
     */
    private static boolean isNewerVersion(String version, String currentVersion) {
        String[] parts = version.trim().split("\\.");
        String[] currentParts = currentVersion.split("\\.");
        try {
            for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
                int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (part != currentPart) {
                    return part > currentPart;
                }
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Not a version: " + version);
        }
        // Reached when every part is equal or a part could not be parsed.
        return false;
    }

    @Override
    public void onUpdate(String packageName) {
        openStorePage(packageName);
    }

    @Override
    public void onCancel() {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
    }

    /** Registers this device's FCM token with the backend, once a token has been stored. */
    public void sendDeviceToken(String accessToken) {
        String gcmToken = prefManager.getGcmToken();
        // NO_GCM_TOKEN marks that no token has been stored yet, so the backend call is skipped.
        if (gcmToken.equals(PrefManager.NO_GCM_TOKEN)) {
            Log.d(TAG, "sendDeviceToken: no FCM token yet");
            return;
        }
        // Fire-and-forget: the outcome is only logged by LoggingCallback and nothing retries.
        appDataManager.getKFCService()
                .updateDeviceToken(null, gcmToken, appDataManager.getPunchDeviceId(), accessToken)
                .enqueue(new LoggingCallback<>("updateDeviceToken"));
    }

    public void signInWithGoogle(String returnUrl) {
        // Stored in a field because it must survive until the sign-in activity answers in
        // onActivityResult.
        googleReturnUrl = returnUrl;
        // Asking for an ID token with the web client id makes the account carry the token that
        // UserData sends; requestEmail supplies the email.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), GOOGLE_SIGN_IN_REQUEST);
    }

    /** Saves the signed-in user with the backend and posts the user's details so the site signs them in. */
    private void onGoogleSignInResult(Intent data) {
        try {
            // getResult throws ApiException when sign-in was cancelled or failed, which skips both
            // the backend save and the page post.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            UserData userData = new UserData(account.getIdToken(), account.getId(), account.getEmail(),
                    account.getGivenName(), account.getFamilyName(), googleReturnUrl);
            appDataManager.getKFCService().saveAppUser(userData).enqueue(new LoggingCallback<ResponseBody>("saveAppUser"));
            // The page is posted at once, without waiting for saveAppUser to answer.
            webView.postUrl(Constants.GOOGLE_LOGIN_URL, userData.getDetails().getBytes());
        } catch (ApiException e) {
            Log.d(TAG, "Google sign-in failed: " + e.getStatusCode());
        }
    }

    /** Stores the page's token once the user passes the biometric prompt. */
    public void authenticateTokenStore(String token) {
        // The token is stored only after a successful authentication; an error or a cancel leaves
        // the stored value as it was.
        showBiometricPrompt(() -> prefManager.setUniquTokenValue(token));
    }

    /** Signs the user in with the stored token once the user passes the biometric prompt. */
    public void signInWithBiomatric() {
        String token = prefManager.getUniquTokenValue();
        // An empty stored token means nothing was saved through authenticateTokenStore, so no
        // prompt is shown.
        if (token.isEmpty()) {
            Log.d(TAG, "signInWithBiomatric: no stored token");
            return;
        }
        // Both values are URL-encoded into a form body, e.g. the token "a b" becomes
        // "token=a%20b&deviceId=...".
        showBiometricPrompt(() -> webView.postUrl(Constants.BIOMATRIC_LOGIN_URL,
                ("token=" + Uri.encode(token) + "&deviceId=" + Uri.encode(appDataManager.getDeviceId())).getBytes()));
    }

    private void showBiometricPrompt(Runnable onSuccess) {
        // Callbacks run on the main executor, so onSuccess may touch the WebView directly.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        onSuccess.run();
                    }

                    // Errors, including a press of the Cancel button, are only logged, and
                    // onSuccess is not run.
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        Log.d(TAG, "Biometric authentication error: " + errString);
                    }
                });
        // BiometricPrompt requires negative button text when device credentials are not among the
        // allowed authenticators.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login")
                .setSubtitle("Confirm it's you")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BIOMETRIC_AUTHENTICATORS)
                .build());
    }

    /** Logs the outcome of a backend call. */
    private static class LoggingCallback<T> implements Callback<T> {
        private final String name;

        LoggingCallback(String name) {
            this.name = name;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Every HTTP answer, error codes included, lands here; onFailure only sees network or
            // conversion failures.
            Log.d(TAG, name + " answered " + response.code());
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            Log.d(TAG, name + " failed: " + t);
        }
    }
}
