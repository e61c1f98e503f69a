/*
 * Checks in the background whether this device is registered as a test device for a chosen app. It
 * POSTs a JSON body to a fixed HTTPS endpoint, then records the answer in
 * ReferrerSender.IS_WHITELISTED on the UI thread.
 */
package com.appsflyer.referrerSender;

import android.app.Activity;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IsWhitelistTask extends AsyncTask<String, Void, String> {
    private Activity activity;

    IsWhitelistTask(Activity activity) {
        this.activity = activity;
    }


    @Override
    protected String doInBackground(String... strings) {
        // Callers must pass two strings to execute; the second, a channel, may be null.
        String packageName = strings[0];
        String channel = strings[1];
        try {
            URL url = new URL("https://" + "testdevices.attribution.example/test_app_is_test_device");
            HttpURLConnection webServiceConn = (HttpURLConnection) url.openConnection();
            webServiceConn.setDoOutput(true);
            webServiceConn.setConnectTimeout(ReferrerSender.TESTED_APP_TIMEOUT);
            webServiceConn.addRequestProperty("Content-Type", "application/json");
            // With a channel, app_id is the package and the channel joined by a dash, e.g.
            // "com.example.app" and "beta" give "com.example.app-beta"; device_id is
            // ReferrerSender.GAID.
            String jsonStr = channel != null ? "{\"app_id\": \"" + packageName + "-" + channel + "\", \"device_id\": \"" + ReferrerSender.GAID + "\"}" :  "{\"app_id\": \"" + packageName + "\", \"device_id\": \"" + ReferrerSender.GAID + "\"}" ;
            byte[] outputBytes = jsonStr.getBytes("UTF-8");
            try (OutputStream os = webServiceConn.getOutputStream()) {
                os.write(outputBytes);
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(webServiceConn.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            // Each line is appended with a trailing newline; onPostExecute only looks for a phrase
            // in the result.
            while ((line = rd.readLine()) != null) {

                response.append(line+"\n");
            }
            rd.close();
            webServiceConn.disconnect();

            return response.toString();
        } catch (Exception e) {
            Crashlytics.log("Could not check Whitelist: "+e.toString());
            e.printStackTrace();
        }
        // Returned after any failure; it lacks the marker phrase, so onPostExecute treats it as
        // whitelisted.
        return "No response";
    }

    @Override
    protected void onPostExecute(String s) {
        Crashlytics.log("Whitelist Response: "+s);
        // Only a response containing this phrase clears the flag; every other response sets it to
        // true.
        if(s.contains("device does not exist in DB")){
            ReferrerSender.IS_WHITELISTED = false;
            Crashlytics.log("Device is not whitelisted!");
        }else{
            ReferrerSender.IS_WHITELISTED = true;
        }
    }
}
