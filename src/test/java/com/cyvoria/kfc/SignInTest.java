/*
 * Covers the sign-in paths MainActivity exposes to the page: device token registration, Google
 * sign-in, biometric token storage and biometric login. It also checks the Retrofit request shapes
 * and the per-install id. mockService replaces AppDataManager's private api field with a Mockito
 * KFCService, so the activity's backend calls reach the mock. It must run after startMain, because
 * it writes into the singleton that activity uses. Biometric steps go through
 * ShadowBiometricPrompt, with idle() between them so the prompt and its callbacks run on the main
 * looper.
 */
package com.cyvoria.kfc;

import static com.cyvoria.kfc.AppTestSupport.bridge;
import static com.cyvoria.kfc.AppTestSupport.startMain;
import static com.cyvoria.kfc.AppTestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyvoria.kfc.models.UserData;
import com.cyvoria.kfc.service.KFCService;
import com.cyvoria.kfc.util.AppDataManager;
import com.cyvoria.kfc.util.Constants;
import com.cyvoria.kfc.util.PrefManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Puts a mock in the place of AppDataManager's Retrofit service, as the backend's client. */
    @SuppressWarnings("unchecked")
    private static KFCService mockService(MainActivity activity) throws Exception {
        // Both stubbed methods return a mock Call, so the activity receives a non-null Call it can
        // execute or enqueue without any network.
        KFCService service = mock(KFCService.class);
        when(service.updateDeviceToken(any(), any(), any(), any())).thenReturn(mock(Call.class));
        when(service.saveAppUser(any())).thenReturn(mock(Call.class));
        // Reflection sets the private api field on the instance that getInstance returns, the same
        // instance the activity reads.
        Field api = AppDataManager.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(AppDataManager.getInstance(activity), service);
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceTokenIsRegisteredOnlyOnceAnFcmTokenIsStored() throws Exception {
        MainActivity activity = startMain();
        KFCService service = mockService(activity);
        // With no FCM token stored, deviceToken sends nothing.
        bridge(activity).deviceToken("access-1");
        verify(service, never()).updateDeviceToken(any(), any(), any(), any());

        new PrefManager(activity).setGcmToken("fcm-1");
        bridge(activity).deviceToken("access-1");
        // The arguments are null first, then the stored FCM token, the per-install id and the
        // access token.
        verify(service).updateDeviceToken(null, "fcm-1", AppDataManager.getInstance(activity).getPunchDeviceId(), "access-1");
    }

    @Test
    public void requestsAreBuiltAsTheBackendExpects() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            // Each request is recorded as its path, a space and the raw UTF-8 body. A length of -1
            // sends the 200 response with no body.
            bodies.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            KFCService service = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(KFCService.class);
            service.updateDeviceToken(null, "fcm 1", "udid-1", "acc").execute();
            service.saveAppUser(new UserData("tok", "7", "a@b.c", "Ann", "Lee", "/menu")).execute();
        } finally {
            server.stop(0);
        }
        // The body is form-encoded: the space in "fcm 1" becomes %20, and the null first argument
        // is left out entirely.
        assertEquals("/api/AppDeviceToken gcm_token=fcm%201&UDID=udid-1&access_token=acc", bodies.get(0));
        assertTrue(bodies.get(1).startsWith("/api/saveappuser "));
        // substring(17) skips "/api/saveappuser " (17 characters), leaving the JSON body with its
        // capitalised keys.
        JsonObject user = JsonParser.parseString(bodies.get(1).substring(17)).getAsJsonObject();
        assertEquals("tok", user.get("AuthToken").getAsString());
        assertEquals("7", user.get("Id").getAsString());
        assertEquals("a@b.c", user.get("Email").getAsString());
        assertEquals("Ann", user.get("FirstName").getAsString());
        assertEquals("Lee", user.get("LastName").getAsString());
        assertEquals("/menu", user.get("ReturnUrl").getAsString());
    }

    @Test
    public void googleSignInSavesTheUserAndSignsThemInOnTheSite() throws Exception {
        MainActivity activity = startMain();
        KFCService service = mockService(activity);
        // The URL passed here becomes the ReturnUrl of the saved user.
        bridge(activity).signInWithGoogle("https://www.shop.example/checkout");
        // Sign-in is started for a result, so the reply must come back through receiveResult with
        // this same intent.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Google's sign-in screen answers with the chosen account.
        GoogleSignInAccount account = mock(GoogleSignInAccount.class);
        when(account.getIdToken()).thenReturn("id-token");
        when(account.getId()).thenReturn("1234");
        when(account.getEmail()).thenReturn("ann@example.org");
        when(account.getGivenName()).thenReturn("Ann");
        when(account.getFamilyName()).thenReturn("Lee");
        // The account goes under the "googleSignInAccount" extra of the result intent.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        UserData expected = new UserData("id-token", "1234", "ann@example.org", "Ann", "Lee", "https://www.shop.example/checkout");
        // A successful sign-in posts the user details to GOOGLE_LOGIN_URL and also saves them
        // through saveAppUser.
        assertEquals(Constants.GOOGLE_LOGIN_URL, web(activity).lastPostedUrl);
        assertEquals(expected.getDetails(), web(activity).lastPostedData);
        verify(service).saveAppUser(argThat(user -> user.getDetails().equals(expected.getDetails())));
    }

    @Test
    public void cancelledGoogleSignInPostsNothing() throws Exception {
        MainActivity activity = startMain();
        KFCService service = mockService(activity);
        bridge(activity).signInWithGoogle("https://www.shop.example/checkout");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // After a cancel, the landing POST is still the last one made.
        assertEquals(Constants.LANDING_URL, web(activity).lastPostedUrl);
        verify(service, never()).saveAppUser(any());
    }

    @Test
    public void biometricPromptStoresTheTokenOnlyOnSuccess() throws Exception {
        MainActivity activity = startMain();
        PrefManager prefs = new PrefManager(activity);
        bridge(activity).biometricsEvent("bio-token");
        idle();
        // An error result leaves the stored token as an empty string.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
        idle();
        assertEquals("", prefs.getUniquTokenValue());

        bridge(activity).biometricsEvent("bio-token");
        idle();
        // Only a successful authentication stores the token passed to biometricsEvent.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("bio-token", prefs.getUniquTokenValue());
    }

    @Test
    public void biometricSignInPostsTheStoredTokenOnlyWhenThereIsOne() throws Exception {
        MainActivity activity = startMain();
        // With no stored token, no prompt is shown and nothing is posted beyond the landing page.
        bridge(activity).biometricsLoginEvent("login");
        idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(Constants.LANDING_URL, web(activity).lastPostedUrl);

        new PrefManager(activity).setUniquTokenValue("bio-token");
        bridge(activity).biometricsLoginEvent("login");
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(Constants.BIOMATRIC_LOGIN_URL, web(activity).lastPostedUrl);
        // The login posts form data: the stored token, then deviceId set to the ANDROID_ID that
        // AppTestSupport supplies.
        assertEquals("token=bio-token&deviceId=" + AppTestSupport.ANDROID_ID, web(activity).lastPostedData);
    }

    @Test
    public void perInstallIdIsDerivedOnceAndReadBackFromTheFilesDir() throws Exception {
        MainActivity activity = startMain();
        // The id is written to a file in getFilesDir, and the file holds exactly the returned
        // value.
        String id = AppDataManager.getInstance(activity).getPunchDeviceId();
        File stored = new File(activity.getFilesDir(), "KFCVietnamAndroidApp");
        assertFalse(id.isEmpty());
        assertEquals(id, new String(Files.readAllBytes(stored.toPath())));

        // Overwriting the file stands in for an id saved by an earlier run. The next start must
        // read that id back rather than derive a new one.
        Files.write(stored.toPath(), "id-from-an-earlier-run".getBytes());
        MainActivity restarted = startMain();
        assertEquals("id-from-an-earlier-run", AppDataManager.getInstance(restarted).getPunchDeviceId());
        // getDeviceId still returns a value after the restart.
        assertNotEquals(null, AppDataManager.getInstance(restarted).getDeviceId());
    }
}
