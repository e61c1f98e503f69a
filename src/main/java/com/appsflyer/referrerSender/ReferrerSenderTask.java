/*
 * Does the network half of the test off the main thread. doInBackground records the start time,
 * builds a click URL for the package, requests it without following redirects and maps the
 * response code onto ReferrerSender.IS_DASHBOARD_EXISTS. When the activity is a ReferrerSender,
 * onPostExecute then broadcasts INSTALL_REFERRER to that package and either continues with its
 * manifest and launch checks or opens the result screen with "database".
 */
package com.appsflyer.referrerSender;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.net.HttpURLConnection;
import java.net.URL;

public class ReferrerSenderTask extends AsyncTask<String, Void, String> {

    private final static String AF_TEST_MEDIA_SRC = "AppsFlyer_Test";
    private final static String APP_APPSFLYER_COM = "app.appsflyer.com";
    /**
     * Kept in a field because onPostExecute receives only the result string.
     */
    private String packageName;
    private Activity activity;

    ReferrerSenderTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects exactly (packageName, channel), with channel possibly null.
        packageName = params[0];
        String channel = params[1];
        HttpURLConnection con;

        long timeOfTest = System.currentTimeMillis();
        ReferrerSender.TIME_OF_TEST = timeOfTest;
        int responseCode = 0;
        URL url;
        try {


            if (channel != null) {
                // The channel form always includes advertising_id.
                String appId = packageName + "-" + channel;
                url = new URL("https://" + APP_APPSFLYER_COM + "/" + appId + "?pid=" + AF_TEST_MEDIA_SRC + "&c=Integration_Test&advertising_id=" + ReferrerSender.GAID + "&af_sub1=" + timeOfTest);
            } else {

                url = new URL("https://play.google.com/store/apps/details?id=" + packageName);
                con = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a 3xx status is seen as it is; the probe uses a
                // fixed 5000 ms connect timeout.
                con.setInstanceFollowRedirects(false);
                con.setConnectTimeout(5000);

                int probeCode = con.getResponseCode();
                con.disconnect();
                // A 200 from the store page gives the URL without advertising_id; any other code
                // gives the URL with it.
                if (probeCode == HttpURLConnection.HTTP_OK) {
                    url = new URL("https://" + APP_APPSFLYER_COM + "/" + packageName + "?pid=" + AF_TEST_MEDIA_SRC + "&c=Integration_Test&af_sub1=" + timeOfTest);
                } else {
                    url = new URL("https://" + APP_APPSFLYER_COM + "/" + packageName + "?pid=" + AF_TEST_MEDIA_SRC + "&c=Integration_Test&advertising_id=" + ReferrerSender.GAID + "&af_sub1=" + timeOfTest);
                }
            }

            Crashlytics.log("Sending request to: " + url);

            con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(false);
            // Uses the user's chosen wait time as the connect timeout.
            con.setConnectTimeout(ReferrerSender.TESTED_APP_TIMEOUT);
            responseCode = con.getResponseCode();
            con.disconnect();


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives 0, which matches no case, so the flag keeps the false set by
            // runSDKIntegration.
            responseCode = 0;
        }

        switch (responseCode) {

            case HttpURLConnection.HTTP_OK:
                ReferrerSender.IS_DASHBOARD_EXISTS = true;

                break;

            // A 302 also counts as an existing app entry; codes other than 200, 302 and 400 leave
            // the flag unchanged.
            case HttpURLConnection.HTTP_MOVED_TEMP:
                ReferrerSender.IS_DASHBOARD_EXISTS = true;

                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                ReferrerSender.IS_DASHBOARD_EXISTS = false;


                break;

        }

        // This constant becomes the "referrer" extra of the broadcast.
        return AF_TEST_MEDIA_SRC;
    }

    @Override
    protected void onPostExecute(String result) {

        Intent referrerIntent = new Intent(ReferrerSender.INTENT_FILTER_ACTION_INSTALL_REFERRER);
        // setPackage limits the broadcast to the tested package's receivers.
        referrerIntent.setPackage(packageName);
        referrerIntent.putExtra("referrer", result);
        referrerIntent.putExtra("TestIntegrationMode", AF_TEST_MEDIA_SRC);

        if (activity instanceof ReferrerSender) {

            activity.sendBroadcast(referrerIntent);

            if (ReferrerSender.IS_DASHBOARD_EXISTS) {

                ((ReferrerSender) activity).openTestedAppWithDelay(packageName);

            } else {

                ((ReferrerSender) activity).OpenResultActivityWithError("database");
            }
        }
    }
}
