/*
 * Connects the whitelist screen to three background services and holds the values they return. The
 * constructor starts the advertising ID lookup, and each updateData call starts the IP lookup. The
 * services answer with local broadcasts, which the receivers here accept only between onResume and
 * onPause, storing the values and calling the activity's display methods. addToWhiteListClick
 * packs the stored IDs and the login data into a WhiteListData for AddToWhiteListService, and
 * getShareText builds the share message from whatever values have arrived.
 */
package com.appsflyer.referrerSender.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.login.data.LoginData;
import com.appsflyer.referrerSender.R;
import com.appsflyer.referrerSender.WhitelistController;
import com.appsflyer.referrerSender.data.AddToWhiteListService;
import com.appsflyer.referrerSender.data.GetAdvertisingIdService;
import com.appsflyer.referrerSender.data.GetIpService;
import com.appsflyer.referrerSender.data.WhiteListData;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class Controller {

    /**
     * These actions must equal the actions of the services' result intents; AddToWhiteListService
     * uses its own constant, which has the same string value as ADD_TO_WHITE_LIST_ID.
     */
    public static final String GET_ADVERTISING_ID = "get_advertising_id";
    public static final String GET_IP_ADDRESS = "get_ip_address";
    public static final String ADD_TO_WHITE_LIST_ID = "add_to_white_list_id";
    /**
     * Key read from the IP lookup's JSON body.
     */
    private static final String IP_KEY = "ip";

    private WhitelistController activity;
    /**
     * Each stays null until its lookup succeeds, and getShareText skips a value that is null or
     * empty.
     */
    private String advertisingId;
    private String androidId;
    private String ipAddress;
    private String deviceName;

    /**
     * The error flag takes priority; otherwise the extra must be a JSON object with an "ip"
     * string. An empty body from GetIpService fails to parse, so the user sees the IP error
     * instead.
     */
    private BroadcastReceiver ipAddressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(GetIpService.IP_ADDRESS_ERROR, false)) {
                activity.noNetworkConnection();
            } else {
                try {
                    JSONObject ipJsonResponse = new JSONObject(intent.getStringExtra(GetIpService.IP_ADDRESS_KEY));
                    ipAddress = ipJsonResponse.getString(IP_KEY);
                    activity.showIpAddress(ipAddress);

                } catch (JSONException e) {
                    // error parsing ip response
                    Log.d("Controller", "Parse ip address error: ", e);
                    activity.showIpError();
                }
            }
        }
    };

    /**
     * A successful result stores the ID for later use in addToWhiteListClick and getShareText.
     */
    private BroadcastReceiver advertisingIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(GetAdvertisingIdService.GET_ADVERTISING_ID_ERROR, false)) {
                activity.showAdvertisingError();
            } else {
                advertisingId = intent.getStringExtra(GetAdvertisingIdService.ADVERTISING_ID);
                activity.showAdvertisingId(advertisingId);
            }
        }
    };

    private BroadcastReceiver addToWhiteListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks are made in order: 200 means success, 409 means the device is already listed,
            // then the IO flag, then generic error. A missing code defaults to 404, so a run that
            // set no code and no IO flag ends in addToWhiteListError.
            if (intent.getIntExtra(AddToWhiteListService.RESPONSE_CODE, HttpURLConnection.HTTP_NOT_FOUND) == HttpURLConnection.HTTP_OK) {
                activity.addToWhiteListSuccess();
            } else if (intent.getIntExtra(AddToWhiteListService.RESPONSE_CODE, HttpURLConnection.HTTP_NOT_FOUND) == HttpURLConnection.HTTP_CONFLICT) {
                activity.deviceAlreadyExist();
            } else if (intent.getBooleanExtra(AddToWhiteListService.IO_EXCEPTION_KEY, false)) {
                activity.noNetworkException();
            } else {
                activity.addToWhiteListError();
            }
        }
    };

    /**
     * The device name starts as the model name and is overwritten by edits through
     * updateDeviceName.
     */
    public Controller(WhitelistController activity) {
        this.activity = activity;
        deviceName = Build.MODEL;
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        activity.startService(new Intent(activity, GetAdvertisingIdService.class));
    }

    /**
     * Only the text shown by the next updateData uses this value.
     */
    public void updateDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Called from onCreate and from every onResume, so each resume starts a new IP lookup.
     */
    public void updateData() {
        activity.setDeviceName(deviceName);

        Intent intent = new Intent(activity, GetIpService.class);
        activity.startService(intent);
    }

    /**
     * The advertising ID is whatever has arrived by now and can still be null; the device name is
     * the field text passed by the activity.
     */
    public void addToWhiteListClick(LoginData loginData, String deviceName) {
        WhiteListData data = new WhiteListData.Builder()
                .setAfarp(loginData.getAfarp())
                .setAuthTkt(loginData.getAuthTkt())
                .setAndroidId(androidId)
                .setAdvertisingId(advertisingId)
                .setDeviceName(deviceName)
                .setEmail(loginData.getEmail())
                .build();

        AddToWhiteListService.startService(activity, data);
    }

    /**
     * Unregisters all three receivers, so results that arrive while paused are dropped.
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(ipAddressReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(advertisingIdReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(addToWhiteListReceiver);
    }

    /**
     * updateData runs before registration, but the IP result comes back later from a background
     * service.
     */
    public void onResume() {
        updateData();

        LocalBroadcastManager.getInstance(activity).
                registerReceiver(ipAddressReceiver, new IntentFilter(GET_IP_ADDRESS));
        LocalBroadcastManager.getInstance(activity).
                registerReceiver(advertisingIdReceiver, new IntentFilter(GET_ADVERTISING_ID));
        LocalBroadcastManager.getInstance(activity).
                registerReceiver(addToWhiteListReceiver, new IntentFilter(ADD_TO_WHITE_LIST_ID));
    }

    /**
     * Example with only an advertising ID and an IP address: the device-data label, a blank line,
     * the ad-ID label with a colon and the ID on the next line, then a blank line, a space, the IP
     * label, a colon and a space, and the IP. The Android ID is added only while the static flag
     * is true.
     */
    public String getShareText() {
        StringBuilder text = new StringBuilder(activity.getString(R.string.device_data));
        if (!TextUtils.isEmpty(advertisingId)) {
            text.append("\n\n");
            text.append(activity.getString(R.string.google_advertising_id));
            text.append(":\n");
            text.append(advertisingId);
        }

        if (!TextUtils.isEmpty(androidId) && WhitelistController.ALLOW_ANDROID_ID) {
            text.append("\n\n ");
            text.append(activity.getString(R.string.android_id_txt));
            text.append(": ");
            text.append(androidId);
        }
        if (!TextUtils.isEmpty(ipAddress)) {
            text.append("\n\n ");
            text.append(activity.getString(R.string.ip_address_txt));
            text.append(": ");
            text.append(ipAddress);
        }
        return text.toString();
    }
}
