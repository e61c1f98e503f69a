/*
 * Runs an install-attribution test against another installed app. The user picks a package from an
 * autocomplete list of installed apps, runSDKIntegration resets the shared result flags and reads
 * the app's launcher entries and CHANNEL metadata, then ReferrerSenderTask sends an HTTP request
 * and broadcasts an INSTALL_REFERRER intent to that package. The task calls back into
 * openTestedAppWithDelay, which checks the app's manifest and either shows a warning dialog or
 * launches the app. Results live in public static fields that the task and other screens read.
 * Once the tested app is launched, onStop starts a countdown that leads to ResultActivity if no
 * response arrives in time.
 */
package com.appsflyer.referrerSender;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferrerSender extends Activity implements View.OnClickListener {

    /**
     * Id shared by createNotificationChannel and the builder in sendNotification; on API 26 and
     * later the notification only shows if both use the same id.
     */
    public static final String CHANNEL_ID = "1";

    private static final String LAST_PACKAGE_PREF = "lastPackageName";
    public static final String AF_TEST_INTEGRATION_TAG = "AF-Test-Integration";
    public static final String AF_SHARED_PREF = "AFIntegrationText";
    public static final String INTENT_FILTER_ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    /**
     * Filled by getAppNameAndIcon from the autocomplete list; stays null when the package is not
     * in the list, its icon has another Drawable type, or the lookup throws.
     */
    public static Drawable SELECTED_APP_ICON;

    public static String SELECTED_APP_NAME = "";
    public static String SELECTED_PACKAGE_NAME = "";
    /**
     * Overwritten from a background thread by getDeviceInformation; if the lookup fails, this
     * default text is what goes into the request URLs as the device id.
     */
    public static String GAID = "Could not obtain Google Advertising ID";
    /**
     * Value of the tested app's CHANNEL meta-data, or null; when set, the app id becomes
     * packageName-channel and the channel confirmation dialog is shown.
     */
    public static String channel;
    public static String packageName;

    public static boolean isUnity;

    /**
     * Test outcome flags: all are reset to false in runSDKIntegration, then set by checkManifest,
     * ReferrerSenderTask and the whitelist step, and openTestedAppWithDelay reads them in a fixed
     * order.
     */
    public static boolean IS_ANDROID_OREO;
    public static boolean IS_WHITELISTED;
    public static boolean IS_DASHBOARD_EXISTS;
    public static boolean IS_RECEIVER_EXISTS;
    public static boolean IS_RECEIVER_FIRST;
    public static boolean IS_PERMISSIONS_EXISTS;

    /**
     * True from the moment openTestApp launches the tested app until this activity resumes; onStop
     * and its countdown use it to tell leaving for the tested app apart from any other stop.
     */
    private static boolean isWentToBackGround;
    private List<HashMap<String, Object>> appList;

    /**
     * Set by ReferrerSenderTask when its request starts, in epoch milliseconds, so the af_sub1
     * value and the logged check URLs carry the same timestamp.
     */
    public static long TIME_OF_TEST;
    /**
     * Milliseconds to wait, overwritten by runSDKIntegration from the spinner; used both as the
     * onStop countdown length and as the HTTP connect timeout in ReferrerSenderTask.
     */
    public static int TESTED_APP_TIMEOUT = 5000;

    private static final int OREO_API_LEVEL = 26;

    private Button startTestButton;
    private AutoCompleteTextView mPackageName;
    private Spinner waitSelector;
    private View progressBar;
    private String passedPackageName;

    /**
     * Static copy of this activity, used by runSDKIntegration to reach the shared preferences.
     */
    private static Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ctx = this;

        startTestButton = findViewById(R.id.send);
        startTestButton.setOnClickListener(this);
        findViewById(R.id.deeplink).setOnClickListener(this);
        findViewById(R.id.whitelist).setOnClickListener(this);

        waitSelector = findViewById(R.id.waitSelector);
        progressBar = findViewById(R.id.progressBar);


        // Runs on its own thread, so GAID can still hold its default text if a test starts before
        // the lookup ends.
        getDeviceInformation();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // Loads the label and icon of every installed package on the main thread before the screen
        // is usable.
        setUpPackageAutoComplete();

        // Created at startup so the channel already exists whenever sendNotification posts to it.
        createNotificationChannel(getApplicationContext());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here means a countdown still running from onStop finds it false and
        // does nothing.
        isWentToBackGround = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        setUiLoadingState(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a stop caused by openTestApp launching the tested app starts the wait; other stops
        // do nothing here.
        if (isWentToBackGround) {
            setUiLoadingState(false);
            // Cleared before waiting so that only a response arriving during this countdown
            // counts.
            Receiver.didRecieveResponse = false;

            // The one-second ticks are unused; only onFinish acts, after TESTED_APP_TIMEOUT
            // milliseconds.
            new CountDownTimer(TESTED_APP_TIMEOUT, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    // Both must still hold at the end: the user has not come back to this screen
                    // and no response was recorded.
                    if (isWentToBackGround && !Receiver.didRecieveResponse) {

                        // From Android 10 an app in the background is restricted from starting
                        // activities, so the result screen is offered through a tappable
                        // notification instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            sendNotification(getApplicationContext(), intent);
                        } else {
                            OpenResultActivityWithError("timeout");
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Disabling the start button while loading keeps a second test from starting before the first
     * one ends.
     */
    public void setUiLoadingState(boolean isLoading) {

        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        startTestButton.setEnabled(!isLoading);
    }

    private void sendNotification(Context ctx, Intent intent) {

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, updating its
        // extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle( "No startTracking() detected within 5 seconds")
                .setSmallIcon(R.drawable.warn)
                .setContentText( "To see test results, click here")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // Fixed id 1, so a new timeout notification replaces the previous one instead of stacking.
        notificationManager.notify(1, mBuilder.build());
    }

    @Override
    public void onClick(View v) {

        // All three buttons read the same trimmed text, and the selection fields are reset before
        // the lookup, so stale values from an earlier selection never remain.
        String packageName = mPackageName.getText().toString().trim();
        SELECTED_PACKAGE_NAME = packageName;
        SELECTED_APP_ICON = null;
        SELECTED_APP_NAME = "";

        try {
            // Failures are ignored; the app name then stays empty and the icon null.
            getAppNameAndIcon();
        } catch (Exception ignored) {
        }

        switch (v.getId()) {
            case R.id.send:
                setUiLoadingState(true);
                runSDKIntegration();
                break;

            case R.id.deeplink:

                // Retargeting requires, in order: a non-empty package, an installed package, and a
                // match with "passedPackage" in the default preferences, which are stored apart
                // from AF_SHARED_PREF.
                if (packageName.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Enter your package name", Toast.LENGTH_SHORT).show();
                } else if (!isPackageInstalled(packageName, getPackageManager())) {
                    Toast.makeText(getApplicationContext(), packageName + " is not installed", Toast.LENGTH_SHORT).show();
                } else {

                    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    passedPackageName = defaultPreferences.getString("passedPackage", "");

                    if (!packageName.equals(passedPackageName)) {

                        Toast.makeText(getApplicationContext(), "SDK Integration Test must be passed before testing Retargeting", Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(getApplicationContext(), Deeplink.class);
                        // NEW_TASK is set because the start goes through the application context,
                        // not this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                }
                break;
            case R.id.whitelist: {
                startActivity(new Intent(getApplication(), WhitelistController.class));
                break;
            }
        }

    }

    private void setUpPackageAutoComplete() {

        mPackageName = findViewById(R.id.packageName);
        mPackageName.setHint(R.string.selectAppHint);
        // The same private preferences file that runSDKIntegration writes the last tested package
        // into.
        SharedPreferences prefs = getSharedPreferences(AF_SHARED_PREF, MODE_PRIVATE);

        // set last tested package name in the autocomplete text field
        String lastPackageName = prefs.getString(LAST_PACKAGE_PREF, null);
        if (lastPackageName != null) {
            mPackageName.setText(lastPackageName);
        }

        // SimpleAdapter binds only these two text keys; the icon under "appIcon" is set by
        // PackageInfoAdapter.getView.
        String[] from = {"appName", "packageName"};
        int[] to = {R.id.appName, R.id.packageName};
        appList = new ArrayList<>();


        // Flag 0 asks for every installed package, system packages included.
        for (PackageInfo app : getPackageManager().getInstalledPackages(0)) {
            try {
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("appName", app.applicationInfo.loadLabel(getPackageManager()).toString());
                hm.put("packageName", app.packageName);
                // An OutOfMemoryError while loading a large icon leaves the entry without an
                // "appIcon" key but keeps the app in the list.
                try {
                    hm.put("appIcon", app.applicationInfo.loadIcon(getPackageManager()));
                } catch (OutOfMemoryError ignore) {
                }
                appList.add(hm);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        PackageInfoAdapter mAdapter = new PackageInfoAdapter(this, appList, R.layout.autocomplete_layout, from, to);
        mPackageName.setAdapter(mAdapter);
    }

    private void getDeviceInformation() {

        final SharedPreferences prefs = getSharedPreferences(AF_SHARED_PREF, MODE_PRIVATE);

        // The advertising ID client must not be called on the main thread, so the lookup runs on a
        // new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences.Editor edit = prefs.edit();

                try {

                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    GAID = adInfo.getId();
                    edit.putString("GAID", GAID);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Committed on both paths; after a failure nothing new has been written.
                edit.commit();
            }
        }).start();
    }

    private void runSDKIntegration() {

        String packageName = mPackageName.getText().toString().trim();

        try {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Stopping the tested app's background process makes the later launch start it fresh;
            // this needs KILL_BACKGROUND_PROCESSES, and any exception is ignored.
            mActivityManager.killBackgroundProcesses(packageName);
        } catch (Exception ignore) {
        }

        String waitTime = (String) waitSelector.getSelectedItem();
        String[] timeArr = waitTime.split(" ");
        // Only the first word of the selected text is used, in seconds; for a selection whose
        // first word is "10", the timeout becomes 10 * 1000 = 10000 ms.
        TESTED_APP_TIMEOUT = Integer.parseInt(timeArr[0]) * 1000;

        // Every result from a previous test is cleared before the new one starts.
        TIME_OF_TEST = 0;
        isUnity = false;
        IS_ANDROID_OREO = false;
        IS_WHITELISTED = false;
        IS_DASHBOARD_EXISTS = false;
        IS_RECEIVER_EXISTS = false;
        IS_RECEIVER_FIRST = false;
        IS_PERMISSIONS_EXISTS = false;
        channel = null;

        if (Build.VERSION.SDK_INT >= OREO_API_LEVEL) {
            IS_ANDROID_OREO = true;
        }

        if (packageName.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter your package name", Toast.LENGTH_SHORT).show();
            setUiLoadingState(false);
        } else {
            if (!isPackageInstalled(packageName, getPackageManager())) {
                Toast.makeText(getApplicationContext(), packageName + " is not installed", Toast.LENGTH_SHORT).show();
                setUiLoadingState(false);
            } else {

                // checking whether the app has a channel name
                channel = getChannel(packageName);

                // apps with a channel are tested as out-of-store after the user confirms
                if (channel != null) {
                    // With a channel, the request waits for the user to press OK in the dialog;
                    // without one it starts at once.
                    callAlertBuilderWithChannel(packageName);
                } else {
                    setUrlConnection(packageName, null);
                }

                // Lists every launcher activity on the device so the tested package's entries can
                // be picked out below.
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
                Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

                // testing if the tested package is a Unity app
                for (ResolveInfo app : apps) {
                    // isUnity becomes true only when one of the package's launcher activity class
                    // names contains the lowercase word "unity"; otherwise the loop scans to the
                    // end.
                    if (app.activityInfo.packageName.equals(packageName)) {
                        if (app.activityInfo.name.contains("unity")) {
                            Log.d(AF_TEST_INTEGRATION_TAG, "This is a Unity app");
                            isUnity = true;
                            break;
                        }
                    }
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPackageName.getWindowToken(), 0);

                // Saved right after the test starts, before any dialog is confirmed, so
                // setUpPackageAutoComplete refills this package on the next launch.
                SharedPreferences prefs = ctx.getSharedPreferences(AF_SHARED_PREF, MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(LAST_PACKAGE_PREF, packageName);
                edit.commit();

            }
        }
    }

    private void setUrlConnection(String packageName, String channel) {

        // Checks if intent's extras has result from whitelist test
        String whitelistResult = getIntent().getStringExtra(getString(R.string.whitelist_test));
        // If the intent that opened this activity carries the whitelist success value, the device
        // counts as whitelisted and no check is started.
        if (whitelistResult != null && whitelistResult.equals(getString(R.string.whitelist_sucess))) {
            IS_WHITELISTED = true;
        } else {
            // whitelist test
            isWhitelist(packageName, channel);
        }

        // Arguments are positional: ReferrerSenderTask reads params[0] as the package and
        // params[1] as the channel, which may be null.
        new ReferrerSenderTask(this).execute(packageName, channel);

    }

    public void openTestedAppWithDelay(String packageName) {

        // Fills IS_PERMISSIONS_EXISTS, IS_RECEIVER_EXISTS and IS_RECEIVER_FIRST before they are
        // checked below.
        checkManifest(packageName);

        // Only the first failing condition is reported, in this order: permission, receiver
        // present, receiver first, whitelist. The app is launched only when all four pass.
        if (!IS_PERMISSIONS_EXISTS) {

            alertUserWithAlertDialog("Tested App lacks INTERNET permissions.\nThis permissions are required for the test to pass.", packageName);
        } else if (!IS_RECEIVER_EXISTS) {

            alertUserWithAlertDialog("AppsFlyer's BroadcastReceiver wasn't found in the Android manifest.\nIt is required for the test to pass.", packageName);
        } else if (IS_RECEIVER_EXISTS && !IS_RECEIVER_FIRST) {

            alertUserWithAlertDialog("AppsFlyer's BroadcastReceiver must be the first receiver for INSTALL_REFERRER action.", packageName);
        } else if (!IS_WHITELISTED) {

            alertUserWithAlertDialog("This device is not whitelisted for '" + SELECTED_PACKAGE_NAME + "'.\nWhitelisting is required for the test to pass.", packageName);
        } else {

            String app_id;

            // For example, package com.example.app with channel ch1 gives app_id
            // com.example.app-ch1.
            if (channel != null) {
                app_id = packageName + "-" + channel;
            } else {
                app_id = packageName;
            }

            // These two URLs are only written to the log; nothing here requests them.
            String urlAppId = String.format("https://testsdkservice.example:8080/check-db?app_id=%s&device_id=%s&time=%s", app_id, GAID, TIME_OF_TEST);
            String urlLocal = String.format("https://localhost:8080/check-db?app_id=%s&device_id=%s&time=%s", app_id, GAID, TIME_OF_TEST);

            Log.d("AppsFlyer_5.3.0-rc3", "TEST : " + urlAppId);
            Log.d("AppsFlyer_5.3.0-rc3", "TEST : " + urlLocal);

            // Only if all the test requirements are met
            openTestApp(packageName);

        }
    }

    public void openTestApp(final String packageName) {
        Toast.makeText(getApplicationContext(), "Testing your app...", Toast.LENGTH_SHORT).show();

        // The Handler is tied to the main looper, and the launch waits 200 ms after the toast
        // appears.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {

                    // Set before startActivity, so the onStop that follows as the tested app comes
                    // to the front sees true.
                    ReferrerSender.isWentToBackGround = true;
                    startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
                } catch (Exception exp) {
                    // If the launch throws, the flag is cleared so onStop starts no countdown, and
                    // the result screen opens with "UnknownError".
                    ReferrerSender.isWentToBackGround = false;
                    OpenResultActivityWithError("UnknownError");
                }
            }
        }, 200);

    }

    public void OpenResultActivityWithError(String error) {

        Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
        // The "issuesfound" values passed in this code are "timeout", "UnknownError" and
        // "database".
        intent.putExtra("issuesfound", error);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private void getAppNameAndIcon() {
        try {
            // Linear search of appList for the first entry whose packageName equals
            // SELECTED_PACKAGE_NAME.
            for (HashMap<String, Object> item : appList) {
                if (item.get("packageName").equals(SELECTED_PACKAGE_NAME)) {
                    SELECTED_APP_NAME = (String) item.get("appName");
                    if (item.get("appIcon") instanceof BitmapDrawable) {
                        SELECTED_APP_ICON = (BitmapDrawable) item.get("appIcon");
                    } else if ((Build.VERSION.SDK_INT >= OREO_API_LEVEL) && item.get("appIcon") instanceof AdaptiveIconDrawable) {
                        SELECTED_APP_ICON = (AdaptiveIconDrawable) item.get("appIcon");
                        break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            SELECTED_APP_ICON = null;
        }
    }

    private void checkManifest(String packageName) {

        // Only INTERNET is checked; a permission counts as present if the manifest requests it,
        // whether or not it was granted.
        String[] permissions = {"android.permission.INTERNET"};

        List<String> missing = getMissingAppPermissions(getPackageManager(), packageName, permissions);

        if (missing.size() == 0) {
            IS_PERMISSIONS_EXISTS = true;
        } else {
            IS_PERMISSIONS_EXISTS = false;
        }

        // Check receivers here
        Intent intent = new Intent(INTENT_FILTER_ACTION_INSTALL_REFERRER);

        PackageManager manager = getPackageManager();
        // Returns the INSTALL_REFERRER receivers of every package, in the order the PackageManager
        // gives them.
        List<ResolveInfo> broadCastReceivers = manager.queryBroadcastReceivers(intent, 0);

        String[] receivers = {"com.appsflyer.MultipleInstallBroadcastReceiver", "com.appsflyer.SingleInstallBroadcastReceiver"};

        // Counts only the tested package's receivers. If it declares another receiver before
        // SingleInstallBroadcastReceiver, the match happens at count 2, so the receiver exists but
        // is not first.
        int receiverNum = 0;
        for (ResolveInfo info : broadCastReceivers) {

            ActivityInfo activityInfo = info.activityInfo;

            if (activityInfo.packageName.equals(packageName)) {

                receiverNum++;

                for (String receiverName : receivers) {
                    // Case-insensitive match on the full class name.
                    if (activityInfo.name.equalsIgnoreCase(receiverName)) {
                        IS_RECEIVER_EXISTS = true;
                        // Both listed names contain Single or Multiple, so this holds exactly when
                        // the matched receiver is the package's first one.
                        if (receiverNum == 1 && (receiverName.contains("Single") || receiverName.contains("Multiple"))) {
                            IS_RECEIVER_FIRST = true;
                        }
                    }
                }

            }
        }
    }

    private void alertUserWithAlertDialog(String message, final String packageName) {

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setIcon(R.drawable.ic_launcher);
        myAlertDialog.setTitle("Warning");
        myAlertDialog.setMessage(message);

        myAlertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog alertDialog = myAlertDialog.create();

        // Showing a dialog for a finishing activity would fail, since its window is going away.
        if (!this.isFinishing()) {
            alertDialog.show();
        }

        // Loading ends whether or not the dialog was shown.
        setUiLoadingState(false);
    }

    /**
     * Adds icons to the autocomplete rows, which SimpleAdapter's own binding of the two text keys
     * does not set.
     */
    private class PackageInfoAdapter extends SimpleAdapter {

        public PackageInfoAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Map<String, Object> map = (Map<String, Object>) getItem(position);

            ImageView iv = view.findViewById(R.id.appIcon);
            // An entry without "appIcon" yields null, which clears the image, including one left
            // in a recycled row.
            Drawable icon = (Drawable) map.get("appIcon");
            iv.setImageDrawable(icon);

            return view;
        }
    }

    private String getChannel(String packageName) {

        String channel = null;
        try {
            // Any failure, whether the package is not found or it has no meta-data bundle, is
            // caught, and null is returned.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channel;
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (AndroidException e) {
            return false;
        }
    }

    /**
     * Returns each checked permission not found, case-insensitively, among the package's requested
     * permissions; with none requested, all checked names come back.
     */
    private List<String> getMissingAppPermissions(PackageManager pm, String packageName, String[] checkedPermissions) {
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        List<String> missingAppPermissions = new ArrayList<>();
        for (String checkedPermission : checkedPermissions) {
            boolean permissionFound = false;

            if (pi.requestedPermissions != null) {
                for (String requestedPermission : pi.requestedPermissions) {
                    if (checkedPermission.compareToIgnoreCase(requestedPermission) == 0)
                        permissionFound = true;

                }
            }
            if (!permissionFound) missingAppPermissions.add(checkedPermission);

        }
        return missingAppPermissions;
    }

    private void callAlertBuilderWithChannel(final String packageName) {

        // Posted to the UI thread; it runs at once if the caller is already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ReferrerSender.this);

                myAlertDialog.setIcon(R.drawable.ic_launcher);
                myAlertDialog.setTitle("Out-of-store channel detected.\n\n");
                // Shows the static channel field, which runSDKIntegration set just before calling
                // this.
                myAlertDialog.setMessage(Html.fromHtml("App will be tested as\"<font color='red'><b>Out-of-Store</b></font>\" app with a channel name - <font color='red'><b>" + channel + "</b></font>"));

                myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // will send request as an OOS app according to the channel
                        setUrlConnection(packageName, channel);

                        log("Testing package: " + packageName + "-" + channel);
                        arg0.dismiss();

                    }
                });

                AlertDialog alertDialog = myAlertDialog.create();
                alertDialog.show();
            }
        });
    }

    private void isWhitelist(String packageName, String channel) {

        Toast.makeText(this, "Checking configurations...", Toast.LENGTH_LONG).show();
        // Shows a toast and starts IsWhitelistTask with the same package and channel that are
        // given to ReferrerSenderTask.
        new IsWhitelistTask(this).execute(packageName, channel);

    }

    private void log(String s) {
        Log.d(ReferrerSender.AF_TEST_INTEGRATION_TAG, s);
    }

    /**
     * Lets other classes set the flag that onStop and its countdown read.
     */
    public static void setIsBackground(boolean isBackground) {

        ReferrerSender.isWentToBackGround = isBackground;
    }

    private void createNotificationChannel(Context ctx) {
        // Notification channels exist only from API 26; onCreate calls this each time, and reusing
        // CHANNEL_ID does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "'Test results ready' notification";
            String description = "Channel for Result Activity launch request notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
