/*
 * Finds the device's public IP address by fetching a JSON reply from a public IP echo service on
 * the worker thread. The raw body is broadcast locally under Controller.GET_IP_ADDRESS, and the
 * Controller parses out the "ip" field. An IOException sends an error flag instead of a body.
 */
package com.appsflyer.referrerSender.data;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.referrerSender.controller.Controller;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class GetIpService extends IntentService {

    public static final String IP_ADDRESS_ERROR = "ip_address_error";
    public static final String IP_ADDRESS_KEY = "ip_address_key";

    private final static String IP_IFY = "https://api.ipify.org?format=json";

    public GetIpService() {
        super(GetIpService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent = new Intent(Controller.GET_IP_ADDRESS);
        HttpURLConnection httpConnection = null;
        Scanner scanner = null;

        try {
            httpConnection = (HttpURLConnection) (new URL(IP_IFY)).openConnection();
            httpConnection.connect();

            InputStream inputStream = new BufferedInputStream(httpConnection.getInputStream());
            // The \A delimiter makes the whole stream a single token, so next returns the full
            // body; an empty body leaves ip as the empty string.
            scanner = new Scanner(inputStream).useDelimiter("\\A");
            String ip = "";
            if (scanner.hasNext()) {
                ip = scanner.next();
            }

            resultIntent.putExtra(IP_ADDRESS_KEY, ip);

        } catch ( IOException ioException) {
            // Only IOException is caught; the Controller's receiver checks this flag first and
            // then skips parsing.
            resultIntent.putExtra(IP_ADDRESS_ERROR, true);
            Log.d("GetIpService", "Get ip address error", ioException);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
