/*
 * Adds the device to a test device list in two HTTP steps on the service's worker thread. A GET
 * with cookies built from the login data looks up the user by email, and if the reply holds
 * user.accountId, a JSON POST sends the device IDs and name with that account ID. The outcome goes
 * back as a local broadcast: the POST's HTTP code, 404 when no account ID was found, an IO flag on
 * IOException, or no code at all on a JSON error.
 */
package com.appsflyer.referrerSender.data;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToWhiteListService extends IntentService {

    /**
     * Same string as Controller.ADD_TO_WHITE_LIST_ID, which is the action the Controller's
     * receiver listens for.
     */
    public static final String ADD_TO_WHITE_LIST_ID = "add_to_white_list_id";
    public static final String IO_EXCEPTION_KEY = "io_exception_key";
    public static final String RESPONSE_CODE = "response_code_key";
    private static final String TAG = "AddToWhiteListService";
    private static final Uri TEST_DEVICE_BASE = Uri.parse("https://api.vendor.example/testdevices");
    private static final String ACCOUNT_URL = "https://api.vendor.example/cdp/metadata-by-user";
    private static final String ACCOUNT_ID = "accountId";
    private static final String TEST_DEVICE_PATH_ADD = "add_single_device";
    private static final String AF_JWT = "af_jwt";
    private static final String AUTH_TKT = "auth_tkt";
    private static final String COOKIE = "Cookie";
    private static final String WHITE_LIST_DATA_BUNDLE_KEY = "white_list_data_bundle_key";
    private static final String USER = "user";

    public AddToWhiteListService() {
        super(AddToWhiteListService.class.getName());
    }

    /**
     * WhiteListData must be Parcelable, since it travels as an intent extra under the bundle key.
     */
    public static void startService(Activity activity, WhiteListData whiteListData) {
        Intent intent = new Intent(activity, AddToWhiteListService.class);
        intent.putExtra(WHITE_LIST_DATA_BUNDLE_KEY, whiteListData);
        activity.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no data, nothing is sent and no result broadcast is made.
        if (intent == null || intent.getParcelableExtra(WHITE_LIST_DATA_BUNDLE_KEY) == null) {
            return;
        }

        Intent resultIntent = new Intent(ADD_TO_WHITE_LIST_ID);
        HttpURLConnection httpConnectionUserData = null;
        HttpURLConnection httpConnectionAddSingleDevice = null;

        try {
            WhiteListData whiteListData = intent.getParcelableExtra(WHITE_LIST_DATA_BUNDLE_KEY);
            String userDataUrl = ACCOUNT_URL + "/" + whiteListData.getEmail();
            httpConnectionUserData = (HttpURLConnection) new URL(userDataUrl).openConnection();

            String accountId = null;

            String cookie;

            httpConnectionUserData.setRequestMethod("GET");
            // Builds a single Cookie header in the form af_jwt=<afarp>;auth_tkt="<ticket>", with
            // the ticket in double quotes; both requests reuse it.
            cookie = AF_JWT + "=" + whiteListData.getAfarp() +";" +
                     AUTH_TKT + "=" + '"' + whiteListData.getAuthTkt() + '"';

            httpConnectionUserData.setRequestProperty(COOKIE, cookie);

            // Only the first line of the response is parsed, so the whole JSON reply must be on
            // one line.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpConnectionUserData.getInputStream()));
            JSONObject jsonObject = new JSONObject(bufferedReader.readLine()) ;

            Log.d(TAG, "Get User Data: " + jsonObject.toString());

            // Without a user object holding accountId, no POST is made and 404 is reported.
            if (jsonObject.has(USER) && jsonObject.getJSONObject(USER).has(ACCOUNT_ID)) {
                accountId = jsonObject.getJSONObject(USER).getString(ACCOUNT_ID);
                Log.d(TAG, "accountId: " + accountId);

                URL url = new URL(TEST_DEVICE_BASE.buildUpon()
                        .appendPath(TEST_DEVICE_PATH_ADD).build().toString());
                httpConnectionAddSingleDevice = openUrlConnection(url, "POST");
                httpConnectionAddSingleDevice.setRequestProperty(COOKIE, cookie);
                httpConnectionAddSingleDevice.setRequestProperty("Content-Type", "application/json");

                // Getting the output stream opens the connection, so the cookie and content type
                // must be set before this point.
                OutputStream outputStream = httpConnectionAddSingleDevice.getOutputStream();
                JSONObject payload = new JSONObject();
                JSONObject device = new JSONObject();

                // id1 is sent as an empty string, id2 carries the Android ID, and id3 the
                // advertising ID.
                device.put("id1", "");
                device.put("id2", whiteListData.getAndroidId());
                device.put("id3", whiteListData.getAdvertisingId());
                device.put("name", whiteListData.getDeviceName());
                device.put("os", "android");

                payload.put("device", device);
                payload.put("account_id", accountId);
                Log.d(TAG, "Payload: " + payload.toString());

                writeData(outputStream, payload.toString());
                // getResponseCode sends the request and waits for the reply, within the read
                // timeout set in openUrlConnection.
                resultIntent.putExtra(RESPONSE_CODE, httpConnectionAddSingleDevice.getResponseCode());
            } else {
                resultIntent.putExtra(RESPONSE_CODE, HttpURLConnection.HTTP_NOT_FOUND);
            }
        } catch (IOException ioException) {
            // Only an IOException sets this flag; the Controller shows it as a network error.
            resultIntent.putExtra(IO_EXCEPTION_KEY, true);
            Log.e(TAG, "IOException", ioException);
        } catch (JSONException e) {
            // A JSON error leaves no code and no flag, which the Controller treats as a generic
            // whitelist error.
            Log.e(TAG, "JSONException", e);
        } finally {
            if (httpConnectionUserData != null) {
                httpConnectionUserData.disconnect();
            }
            if (httpConnectionAddSingleDevice != null) {
                httpConnectionAddSingleDevice.disconnect();
            }
        }
        // Sent on every path past the first check, including failures, so the screen can always
        // dismiss its progress dialog.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Encodes the body as UTF-8; close ends the request body before the response code is read.
     */
    private void writeData(OutputStream outputStream, final String json) throws IOException {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        DataOutputStream wr = new DataOutputStream(outputStream);
        wr.write(jsonBytes);
        wr.flush();
        wr.close();
    }

    /**
     * Sets a 5 s connect timeout and a 10 s read timeout, and enables output so that a body can be
     * written.
     */
    private HttpURLConnection openUrlConnection(URL url, String method) throws IOException {
        HttpURLConnection urlConnection;
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(5000);
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

}
