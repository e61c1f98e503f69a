/*
 * Handles the test-results broadcast. It marks that a response arrived for Deeplink's timer, turns
 * the "params" extra into a string map, and opens the matching result screen. The extra is read as
 * a JSON string first and, if that fails, as a serialized HashMap. Retargeting results go to
 * RetargetResultActivity and everything else goes to ResultActivity.
 */
package com.appsflyer.referrerSender;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Receiver extends BroadcastReceiver {
    /**
     * Static and shared with Deeplink, which clears it before its timeout and checks it when the
     * timer ends.
     */
    public static boolean didRecieveResponse;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before parsing, so even a broadcast with unusable data stops Deeplink's fallback.
        Receiver.didRecieveResponse = true;
        String jsonParam = intent.getStringExtra("params");
        HashMap<String, String> params;

        try {
            JSONObject j = new JSONObject(jsonParam);
            params = JSONtoHashMap(j);
        } catch(Throwable e) {
            Log.e(ReferrerSender.AF_TEST_INTEGRATION_TAG, "onReceive error, using SDK version lower than 4.6.5");
            params = legacyParams(intent);
        }

        // Null or empty params open nothing. Routing searches the raw JSON text, so a null string
        // always leads to ResultActivity.
        if (params != null && params.size() > 0) {
            if (jsonParam != null && jsonParam.contains("testAppMode_retargeting")) {
                Intent resultIntent = new Intent(context, RetargetResultActivity.class);
                resultIntent.putExtra("data", params);
                // From Android 10 (Q) on, the screen is offered through a notification instead of
                // being started from the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    sendNotification(context, resultIntent);
                } else {
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(resultIntent);
                }
            } else {

                Intent resultIntent = new Intent(context, ResultActivity.class);
                resultIntent.putExtra("data", params);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    sendNotification(context, resultIntent);
                } else {
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(resultIntent);
                }
            }
        }
    }

    private void sendNotification(Context context, Intent intent) {
        // Uses the same request code and notification id as Deeplink's notification, so the newest
        // one replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, ReferrerSender.CHANNEL_ID)
                        .setContentTitle("Continue Integration Test")
                        .setSmallIcon(R.drawable.warn)
                        .setContentText("To see test results, click here")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1, notification);
    }

    /**
     * Returns null when reading the extra throws or the extra is not a HashMap. It keeps only
     * String keys and turns values into text with String.valueOf, keeping nulls, e.g. {"a":1,
     * 2:"b"} gives {"a":"1"}.
     */
    private HashMap<String, String> legacyParams(Intent intent) {
        Object extra;
        try {
            extra = intent.getSerializableExtra("params");
        } catch (RuntimeException e) {
            Log.e(ReferrerSender.AF_TEST_INTEGRATION_TAG, "legacyParams", e);
            return null;
        }
        if (!(extra instanceof HashMap)) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (Object entryObj : ((HashMap<?, ?>) extra).entrySet()) {
            java.util.Map.Entry<?, ?> entry = (java.util.Map.Entry<?, ?>) entryObj;
            if (entry.getKey() instanceof String) {
                Object value = entry.getValue();
                map.put((String) entry.getKey(), value == null ? null : String.valueOf(value));
            }
        }
        return map;
    }

    /**
     * getString turns each value into text; on the first failure the loop stops and the entries
     * read so far are returned.
     */
    private HashMap<String, String> JSONtoHashMap(JSONObject jsonobj)  {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> jsonKeys = jsonobj.keys();

        try {
            while(jsonKeys.hasNext())
            {
                String key = jsonKeys.next();
                String value = jsonobj.getString(key);
                map.put(key, value);
            }
        } catch (Throwable e) {
            Log.e(ReferrerSender.AF_TEST_INTEGRATION_TAG, "JSONtoHasMap", e);
        }

        return map;
    }
}
