/*
 * Reads the device's advertising ID through the Play services client on the service's worker
 * thread and broadcasts it locally under Controller.GET_ADVERTISING_ID. Any exception is turned
 * into an error flag on the same broadcast, so the Controller always gets exactly one reply per
 * run.
 */
package com.appsflyer.referrerSender.data;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.referrerSender.controller.Controller;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GetAdvertisingIdService extends IntentService {

    public static final String GET_ADVERTISING_ID_ERROR = "get_advertising_id_error";
    public static final String ADVERTISING_ID = "advertising_id";

    public GetAdvertisingIdService() {
        super(GetAdvertisingIdService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent = new Intent(Controller.GET_ADVERTISING_ID);
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this);
            resultIntent.putExtra(ADVERTISING_ID, info.getId());
        } catch (Exception e) {
            resultIntent.putExtra(GET_ADVERTISING_ID_ERROR, true);
            Log.d("GetAdvertisingIdService", "Get advertising id error", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
