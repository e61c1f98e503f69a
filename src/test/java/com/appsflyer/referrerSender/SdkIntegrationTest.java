/*
 * Runs the main screen's send flow end to end under Robolectric. install fakes a tested package
 * with chosen receivers, permissions and metadata; open and send drive the screen, and awaitLaunch
 * waits for the tested app's start. answer broadcasts what the tested app reports, resultsAfter
 * advances the clock and opens ResultActivity from notification 1, and icon, text and lastEvent
 * read the verdict. await mixes real sleeps with looper time because some checks finish on other
 * threads, so every await also moves the app's timers forward; screen holds the activity from the
 * latest open, which send uses.
 */
package com.appsflyer.referrerSender;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The send button's job, from the package field to the results screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SdkIntegrationTest {
    /**
     * KEY is the dev key that passing answers report and that the install data query uses.
     */
    private static final String TESTED = "com.example.tested", KEY = "testDevKey123";
    /**
     * Receiver class name that the flow accepts as the INSTALL_REFERRER receiver;
     * manifestFaultsWarnAndDoNotLaunch shows that other names draw warnings.
     */
    private static final String SINGLE = "com.appsflyer.SingleInstallBroadcastReceiver";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ReferrerSender> screen;

    @Test
    public void passingRunVerifiesTheInstall() throws Exception {
        install(TESTED, true, null, SINGLE);
        launch(TESTED, true, 1);
        // The first broadcast is the install referrer aimed at the tested package, carrying the
        // fixed referrer value.
        Intent referrer = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ReferrerSender.INTENT_FILTER_ACTION_INSTALL_REFERRER, referrer.getAction());
        assertEquals(TESTED, referrer.getPackage());
        assertEquals("AppsFlyer_Test", referrer.getStringExtra("referrer"));

        // Stopping the screen matches the tested app coming to the front before it answers.
        screen.pause().stop();
        answer("{\"uid\":\"uid-1\",\"appsflyerKey\":\"" + KEY + "\"}");
        Activity results = resultsAfter(10);
        assertEquals("Continue Integration Test", shadowOf(notification()).getContentTitle());
        assertEquals("Tested App", text(results, R.id.testedAppsName1));
        assertNotNull(((ImageView) results.findViewById(R.id.testedAppIcon1)).getDrawable());
        // The verified row shows the warn icon until the check on another thread ends; await polls
        // until it changes.
        await(() -> icon(results, R.id.verified_imageView) != R.drawable.warn);
        for (int row : new int[] {R.id.dashboard_imageView, R.id.whitelist_imageView, R.id.permissions_imageView,
                R.id.receiver_imageView, R.id.sdk_response_imageView, R.id.verified_imageView})
            assertEquals(R.drawable.vi, icon(results, row));
        assertEquals("Check your dashboard for a Non-Organic Install", text(results, R.id.verified_message_textView));
        // A pass stores the package under passedPackage, which the retargeting flow requires.
        assertEquals(TESTED, PreferenceManager.getDefaultSharedPreferences(app).getString("passedPackage", null));
        // lastEvent is the latest log line under the tracking tag; a pass reports
        // install_verified=true for the tested package.
        assertTrue(lastEvent().matches("trackEvent " + TESTED + " .*install_verified=true.*"));
        // The stand-in answered Non-organic for a click at (or, from another run, after) this test's time.
        JSONObject data = new JSONObject(get("https://api.appsflyer.com/install_data/v3/" + TESTED + "?devkey=" + KEY));
        assertEquals("Non-organic", data.getString("af_status"));
        // af_sub1 holds a time no earlier than ReferrerSender.TIME_OF_TEST, tying the data to this
        // run or a later one.
        assertTrue(Long.parseLong(data.getString("af_sub1")) >= ReferrerSender.TIME_OF_TEST);
    }

    @Test
    public void emptyOrNotInstalledPackageGivesToast() throws Exception {
        open(true);
        // Both rejections come before any launch, and the send button stays enabled for another
        // try.
        send("", 0);
        assertEquals("Enter your package name", ShadowToast.getTextOfLatestToast());
        send("com.example.absent", 0);
        assertEquals("com.example.absent is not installed", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().findViewById(R.id.send).isEnabled());
    }

    @Test
    public void noDashboardAbortsTheResults() throws Exception {
        install("com.example.nodashboard", true, null, SINGLE);
        open(true);
        send("com.example.nodashboard", 0);
        // Here the results screen is started directly rather than through a notification, with
        // issuesfound set to database.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("database", started.getStringExtra("issuesfound"));
        Activity results = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        assertEquals(R.drawable.x, icon(results, R.id.dashboard_imageView));
        assertEquals(View.VISIBLE, results.findViewById(R.id.dashboard_message_textView).getVisibility());
        // A failed dashboard check aborts the run, so the SDK response row is left on warn.
        assertTrue(text(results, R.id.dashboard_message_textView).startsWith("Test Aborted!"));
        assertEquals(R.drawable.warn, icon(results, R.id.sdk_response_imageView));
        assertTrue(lastEvent().contains("dashboard_exists=false"));
    }

    @Test
    public void manifestFaultsWarnAndDoNotLaunch() throws Exception {
        install(TESTED, true, null, "com.analytics.ReferrerReceiver");
        // Each warning call reinstalls TESTED and reopens the screen; a receiver other than the
        // accepted one draws the missing-receiver warning.
        assertEquals("AppsFlyer's BroadcastReceiver wasn't found in the Android manifest.\nIt is required for the test to pass.", warning());
        install(TESTED, false, null, SINGLE);
        // Without the INTERNET permission in requestedPermissions, the permission warning comes
        // instead.
        assertEquals("Tested App lacks INTERNET permissions.\nThis permissions are required for the test to pass.", warning());
        // Robolectric lists receivers sorted by component name, so this one comes before the SDK's.
        install(TESTED, true, null, "com.analytics.ReferrerReceiver", SINGLE);
        assertEquals("AppsFlyer's BroadcastReceiver must be the first receiver for INSTALL_REFERRER action.", warning());
        // The multiple-install receiver class is checked the same way: it too must come first.
        install(TESTED, true, null, "com.analytics.ReferrerReceiver", "com.appsflyer.MultipleInstallBroadcastReceiver");
        assertEquals("AppsFlyer's BroadcastReceiver must be the first receiver for INSTALL_REFERRER action.", warning());
    }

    @Test
    public void unverifiedInstallMessageDependsOnWhitelist() throws Exception {
        install(TESTED, true, null, SINGLE);
        launch(TESTED, true, 0);
        screen.pause().stop();
        // A wrong dev key lets the SDK response pass but the install check fail.
        answer("{\"uid\":\"uid-2\",\"appsflyerKey\":\"wrongKey\"}");
        Activity results = resultsAfter(5);
        await(() -> icon(results, R.id.verified_imageView) == R.drawable.x);
        assertEquals(R.drawable.vi, icon(results, R.id.sdk_response_imageView));
        assertEquals("Please Try Again!", text(results, R.id.verified_message_textView));
        assertTrue(lastEvent().contains("install_verified=false"));

        // Not a test device by the stand-in's list: a warning instead of the launch; the user opens the app by hand.
        open(false);
        send(TESTED, 0);
        assertEquals("Checking configurations...", ShadowToast.getTextOfLatestToast());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This device is not whitelisted for '" + TESTED + "'.\nWhitelisting is required for the test to pass.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer("{\"uid\":\"uid-3\",\"appsflyerKey\":\"wrongKey\"}");
        // No extra time passes; notification 1 is read as it stands after the answer.
        Activity second = resultsAfter(0);
        await(() -> icon(second, R.id.verified_imageView) == R.drawable.x);
        // The whitelist row fails as well, and the message changes from Please Try Again! to
        // Whitelisting Required.
        assertEquals(R.drawable.x, icon(second, R.id.whitelist_imageView));
        assertEquals("Whitelisting Required", text(second, R.id.verified_message_textView));
    }

    @Test
    public void timeoutOrLegacyAnswerOpensResults() throws Exception {
        install(TESTED, true, null, SINGLE);
        launch(TESTED, true, 1);
        screen.pause().stop();
        // 9 seconds with no answer post no notification yet; the extra second in resultsAfter(1)
        // brings the total to 10 and reaches the timeout for this wait choice.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(notification());
        Activity results = resultsAfter(1);
        // A timed-out run opens the results with no extras.
        assertNull(results.getIntent().getExtras());
        assertEquals(R.drawable.x, icon(results, R.id.sdk_response_imageView));
        assertEquals(R.drawable.x, icon(results, R.id.verified_imageView));
        assertEquals(View.VISIBLE, results.findViewById(R.id.sdk_response_message_textView).getVisibility());
        assertTrue(lastEvent().contains("response_from_sdk=false"));

        launch(TESTED, true, 0);
        screen.pause().stop();
        HashMap<String, Object> legacy = new HashMap<>();
        legacy.put("uid", "uid-4");
        legacy.put("appsflyerKey", KEY);
        // The HashMap goes as a Serializable extra rather than a JSON string, and the install is
        // still verified.
        answer(legacy);
        Activity legacyResults = resultsAfter(5);
        await(() -> icon(legacyResults, R.id.verified_imageView) == R.drawable.vi);
    }

    @Test
    public void channelAppIsConfirmedAndTestedOutOfStore() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("CHANNEL", "beta");
        install("com.example.channelapp", true, meta, SINGLE);
        open(true);
        send("com.example.channelapp", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out-of-store channel detected.\n\n", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("channel name - beta"));
        // No referrer is broadcast until the out-of-store dialog is confirmed.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLaunch("com.example.channelapp");
        screen.pause().stop();
        answer("{\"uid\":\"uid-5\",\"appsflyerKey\":\"betaDevKey456\"}");
        Activity results = resultsAfter(5);
        await(() -> icon(results, R.id.verified_imageView) == R.drawable.vi);
        // For a channel app the install data is looked up under the package name, a dash and the
        // channel, with the channel's own dev key.
        JSONObject data = new JSONObject(get("https://api.appsflyer.com/install_data/v3/com.example.channelapp-beta?devkey=betaDevKey456"));
        assertTrue(Long.parseLong(data.getString("af_sub1")) >= ReferrerSender.TIME_OF_TEST);
    }

    /** Installs pkg with a label, a launcher activity and the given INSTALL_REFERRER receivers. */
    private void install(String pkg, boolean internet, Bundle meta, String... receivers) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Tested App";
        info.applicationInfo.metaData = meta;
        // null rather than an empty array when internet is false; the flow then warns about the
        // missing permission.
        info.requestedPermissions = internet ? new String[] {"android.permission.INTERNET"} : null;
        pm.installPackage(info);
        for (String name : receivers) {
            ActivityInfo receiver = new ActivityInfo();
            receiver.packageName = pkg;
            receiver.name = name;
            receiver.applicationInfo = info.applicationInfo;
            pm.addOrUpdateReceiver(receiver);
            // Every receiver gets the same INSTALL_REFERRER filter; the package manager's listing
            // decides which one the flow sees first.
            pm.addIntentFilterForReceiver(new ComponentName(pkg, name), new IntentFilter(ReferrerSender.INTENT_FILTER_ACTION_INSTALL_REFERRER));
        }
        // The launcher activity lets the app resolve a launch intent for pkg, which awaitLaunch
        // then expects.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private void open(boolean whitelisted) {
        Intent intent = new Intent(app, ReferrerSender.class);
        // The whitelist result arrives as an extra keyed and valued by string resources; with it
        // the flow goes on to launch, and without it the flow warns.
        if (whitelisted) intent.putExtra(app.getString(R.string.whitelist_test), app.getString(R.string.whitelist_sucess));
        screen = Robolectric.buildActivity(ReferrerSender.class, intent).setup();
    }

    private void send(String pkg, int waitChoice) {
        ((TextView) screen.get().findViewById(R.id.packageName)).setText(pkg);
        ((Spinner) screen.get().findViewById(R.id.waitSelector)).setSelection(waitChoice);
        screen.get().findViewById(R.id.send).performClick();
    }

    private void launch(String pkg, boolean whitelisted, int waitChoice) throws Exception {
        open(whitelisted);
        send(pkg, waitChoice);
        awaitLaunch(pkg);
    }

    private void awaitLaunch(String pkg) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so the assertion below can still
        // take it with getNextStartedActivity.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Testing your app...", ShadowToast.getTextOfLatestToast());
        assertEquals(pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /** The warning the send button gives for the installed TESTED app; the app is not launched. */
    private String warning() throws Exception {
        // Clearing earlier dialogs keeps getLatestAlertDialog from returning a dialog left by a
        // previous call.
        ShadowAlertDialog.reset();
        open(true);
        send(TESTED, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The tested app's answer to Receiver, as its SDK sends it (explicit, so the host delivers it). */
    private void answer(Serializable params) {
        Intent intent = new Intent(app, Receiver.class);
        // The cast picks putExtra's String overload, so a JSON answer arrives as a string extra;
        // other values go as Serializable.
        if (params instanceof String) intent.putExtra("params", (String) params);
        else intent.putExtra("params", params);
        app.sendBroadcast(intent);
        // idle runs the delivered broadcast on the main looper before returning.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the wait run for seconds more, then opens the results screen from the posted notification. */
    private Activity resultsAfter(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Throws if notification 1 was never posted.
        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds: 200 × 25 ms is about 5 s of real time and 200 × 50 ms is 10 s of
        // looper time. The real sleep lets other threads progress, and the looper step runs what
        // they posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails the test if the condition never turned true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static int icon(Activity a, int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so rows
        // compare by R.drawable id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyerLib");
        // Throws when nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    private static String get(String url) throws Exception {
        // The \A delimiter makes the whole stream one token, so next returns the full body.
        try (Scanner in = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }
}
