/*
 * Runs a Google sign-in that asks for the email and an ID token for the server client ID passed in
 * the start intent, then posts both as JSON to LOGIN_URL on a background thread. The response
 * cookies named by LoginData's three keys fill a LoginData, and finishWith hands it back as the
 * activity result on the UI thread. Callers start it through the static startActivityForResult so
 * the client ID extra is present when onCreate builds the sign-in options.
 */
package com.appsflyer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.login.data.LoginData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Signs in with Google for the email and an ID token, exchanges them at the vendor's login
 * endpoint for the session cookies, and returns them as a LoginData under LOGIN_BUNDLE_KEY.
 * A failed sign-in or login returns RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

    public static final String LOGIN_BUNDLE_KEY = "login_bundle_key";
    /**
     * Key of the intent extra that carries the server client ID, not the ID itself.
     */
    private static final String SERVER_CLIENT_ID = "server_client_id";
    private static final String LOGIN_URL = "https://api.vendor.example/login";
    private static final int SIGN_IN_REQUEST_CODE = 1;
    private static final String TAG = "LoginActivity";

    /**
     * Packs the client ID under SERVER_CLIENT_ID; the result comes back to the caller's
     * onActivityResult under the caller's requestCode.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String serverClientId) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(SERVER_CLIENT_ID, serverClientId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getIntent().getStringExtra(SERVER_CLIENT_ID))
                .build();
        // This is Activity's own two-argument method, not the static helper above; the sign-in
        // result arrives in onActivityResult below.
        startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), SIGN_IN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // getResult throws ApiException when the sign-in did not succeed, which sends control
            // to the catch.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // The login is a blocking network call, which Android does not allow on the main
            // thread, so it runs on a new thread; finishWith then switches back to the UI thread.
            new Thread(() -> finishWith(login(account.getEmail(), account.getIdToken()))).start();
        } catch (ApiException e) {
            Log.e(TAG, "Google sign-in failed", e);
            // An empty LoginData goes through the same invalid() check as a real result.
            finishWith(new LoginData());
        }
    }

    // Runs off the main thread: posts the email and ID token and reads the session cookies.
    private LoginData login(String email, String idToken) {
        LoginData loginData = new LoginData().setEmail(email);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String body = new JSONObject().put("email", email).put("id_token", idToken).toString();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            outputStream.close();

            // On any status other than 200, loginData keeps only the email.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                CookieManager cookieManager = new CookieManager();
                // CookieManager parses the Set-Cookie headers for the connection's final URL into
                // its store, so the loop below sees named cookies instead of raw header text; if a
                // name comes twice, the later value wins.
                cookieManager.put(connection.getURL().toURI(), connection.getHeaderFields());
                for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                    if (LoginData.JWT_KEY.equals(cookie.getName())) {
                        loginData.setAfarp(cookie.getValue());
                    } else if (LoginData.AUTH_TKT_KEY.equals(cookie.getName())) {
                        loginData.setAuthTkt(cookie.getValue());
                    } else if (LoginData.AWSELB_KEY.equals(cookie.getName())) {
                        loginData.setAWSELB(cookie.getValue());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Login failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return loginData;
    }

    private void finishWith(final LoginData loginData) {
        runOnUiThread(() -> {
            if (loginData.invalid()) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(LOGIN_BUNDLE_KEY, loginData));
            }
            finish();
        });
    }
}
