/*
 * Shows this device's advertising ID, public IP address and editable device name, and lets the
 * user share them or add the device to a whitelist after signing in. A Controller created in
 * onCreate fetches the data through background services and calls back into the public show/result
 * methods here. The whitelist button opens LoginActivity, and onActivityResult passes the login
 * data and the current device name to the Controller while a progress dialog is shown. When the
 * whitelist result arrives, the dialog is dismissed, and the Google sign-in session is signed out
 * except in the no-network case.
 */
package com.appsflyer.referrerSender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.login.LoginActivity;
import com.appsflyer.login.data.LoginData;
import com.appsflyer.referrerSender.controller.Controller;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class WhitelistController extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that onActivityResult checks so that only results from the LoginActivity
     * launched by the whitelist button start the whitelist request.
     */
    public static final int LOGIN_REQUEST_CODE = 101;

    // allow android id
    public static boolean ALLOW_ANDROID_ID = false;

    /**
     * Keeps the Controller's stored device name in step with the text field, so that the
     * updateData call in each onResume writes the user's edit back instead of the model name.
     */
    private TextWatcher deviceNameTxtWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every character change, so the Controller always holds the full current
            // text, not just the changed part.
            controller.updateDeviceName(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private Controller controller;
    private TextView versionView;
    private View shareBtn;
    private TextView ipAddress;
    private FrameLayout dotProgressBar;
    private EditText deviceName;
    private TextView advertisingId;
    private GoogleApiClient googleApiClient;
    /**
     * Null while no request is pending; created on the first successful login result and set back
     * to null by dismissProgress, so the next request builds a fresh dialog.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);
        // Reset on every creation of the screen, so getShareText leaves the Android ID out unless
        // something sets this flag after onCreate.
        ALLOW_ANDROID_ID = false;
        advertisingId = findViewById(R.id.advertising_id);
        ipAddress = findViewById(R.id.ip_address);
        dotProgressBar = findViewById(R.id.dot_progress_bar);
        deviceName = findViewById(R.id.device_name);
        shareBtn = findViewById(R.id.share_btn);
        // The share text is built when the button is tapped, so it includes whichever of the
        // advertising ID and IP address have arrived by then.
        shareBtn.setOnClickListener(view -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, controller.getShareText()), getString(R.string.share))));

        // The login result comes back through onActivityResult under LOGIN_REQUEST_CODE, and the
        // server client ID string is passed to LoginActivity.
        findViewById(R.id.whitelist_btn).setOnClickListener(view ->
                LoginActivity.startActivityForResult(
                        WhitelistController.this,
                        LOGIN_REQUEST_CODE,
                        getString(R.string.server_client_id)));

        // The Controller constructor already starts the advertising ID service; updateData then
        // fills the name field and starts the IP lookup.
        controller = new Controller(this);
        controller.updateData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();

        // Added after controller.onResume, so the setText inside updateData does not fire the
        // watcher; the matching removal in onPause stops edits from reaching the Controller while
        // paused.
        deviceName.addTextChangedListener(deviceNameTxtWatcher);
        deviceName.clearFocus();
    }

    @Override
    protected void onPause() {
        controller.onPause();

        // Removed before super.onPause, so the listener is attached only between onResume and
        // onPause.
        deviceName.removeTextChangedListener(deviceNameTxtWatcher);
        super.onPause();
    }

    public void showAdvertisingId(String advertisingId) {
        this.advertisingId.setText(advertisingId);
    }

    public void showAdvertisingError() {
        advertisingId.setText(R.string.google_advertising_id_error);
    }

    /**
     * Called by the Controller when the add request returns HTTP 200; it closes the dialog, signs
     * out, and opens ReferrerSender with an extra holding the success string.
     */
    public void addToWhiteListSuccess() {
        dismissProgress();
        logout();
        Toast.makeText(this, R.string.add_to_while_list, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getApplicationContext(), ReferrerSender.class);
        intent.putExtra(getString(R.string.whitelist_test), getString(R.string.whitelist_sucess));
        startActivity(intent);
    }

    /**
     * Called for HTTP 409 from the add request; the device is reported as already listed and the
     * user is signed out.
     */
    public void deviceAlreadyExist() {
        dismissProgress();
        logout();
        Toast.makeText(this, R.string.device_already_exist, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new client on each call and signs out once it connects, in onConnected. The previous
     * client is disconnected first; onDestroy disconnects the latest.
     */
    private void logout() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(WhitelistController.this)
                .addOnConnectionFailedListener(WhitelistController.this)
                .build();
        googleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }


    /**
     * Safe to call when no dialog exists; every result callback calls it, so a finished request
     * never leaves the dialog on screen.
     */
    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Called when the add request failed with an IOException; unlike the other results, it does
     * not sign the user out.
     */
    public void noNetworkException() {
        dismissProgress();
        Toast.makeText(this, R.string.no_network_error, Toast.LENGTH_LONG).show();
    }

    public void addToWhiteListError() {
        dismissProgress();
        logout();
        Toast.makeText(this, R.string.add_to_while_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed login gets no dialog and sends no request.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            // Reuses an existing dialog if one is held, showing it again only if it was hidden.
            if (progress == null) {
                progress = ProgressDialog.show(this,
                        getString(R.string.progress_dialog_title),
                        getString(R.string.progress_dialog_text), true);
            } else if (!progress.isShowing()) {
                progress.show();
            }
            LoginData loginData = data.getParcelableExtra(LoginActivity.LOGIN_BUNDLE_KEY);

            String email = loginData.getEmail();
            Crashlytics.setUserEmail(email);

            // The device name comes from the text field at the moment the login result arrives,
            // not from the Controller's stored copy.
            controller.addToWhiteListClick(loginData, deviceName.getText().toString());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showIpAddress(String ip) {
        ipAddress.setVisibility(View.VISIBLE);
        ipAddress.setText(ip);
    }

    /**
     * Called when the IP lookup failed with an IOException; it hides both the IP text and the
     * progress dots before showing the toast.
     */
    public void noNetworkConnection() {
        if (ipAddress != null && dotProgressBar != null) {
            ipAddress.setVisibility(View.GONE);
            dotProgressBar.setVisibility(View.GONE);
        }
        Toast.makeText(this, R.string.no_network_ip_address, Toast.LENGTH_SHORT).show();
    }

    public void showIpError() {
        ipAddress.setVisibility(View.GONE);
        Toast.makeText(this, R.string.ip_address_error, Toast.LENGTH_SHORT).show();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName.setText(deviceName);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Sign-out needs a connected client, so it waits for this callback from the client built
        // in logout.
        Auth.GoogleSignInApi.signOut(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Logs the result's own message when it has one, and a fixed text otherwise.
        if (connectionResult.getErrorMessage() != null) {
            Log.e(ReferrerSender.AF_TEST_INTEGRATION_TAG, connectionResult.getErrorMessage());
        } else {
            Log.e(ReferrerSender.AF_TEST_INTEGRATION_TAG, "Could not establish connection");
        }
    }
}
