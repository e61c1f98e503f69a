/*
 * Drives the retargeting flow through Robolectric: openDeeplink registers a tested package whose
 * activity accepts the myapp scheme, stores the preferences the main screen reads, and presses its
 * deeplink button to start Deeplink. runTest then sends the deeplink, checks the browser intent,
 * and stops Deeplink as if the user had left. It optionally broadcasts the tested app's answer to
 * Receiver, advances the main looper clock and reads the verdict from the activity that the posted
 * notification opens. The gaid field feeds the stored advertising ID, so a test that changes it
 * must do so before openDeeplink.
 */
package com.appsflyer.referrerSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Retargeting test: the deeplink button, Deeplink, the tested app's answer and RetargetResultActivity. */
@RunWith(RobolectricTestRunner.class)
public class RetargetingTest {
    private static final String PKG = "com.example.tested";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The advertising ID that the main screen stored; null when the lookup never succeeded. */
    private String gaid = "gaid-123";
    /**
     * A 4×4 bitmap registered as the tested app's icon, so the icon Deeplink shows can be compared
     * by identity.
     */
    private final BitmapDrawable icon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

    @Test
    public void answeredDeeplinkPasses() {
        ActivityController<Deeplink> c = openDeeplink(PKG);
        Activity deeplink = c.get();
        assertEquals("Tested App", text(deeplink, R.id.testedAppName));
        assertEquals(PKG, text(deeplink, R.id.testedPackageName));
        // assertSame: the shown drawable must hold the very bitmap registered in openDeeplink.
        assertSame(icon.getBitmap(), ((BitmapDrawable) ((ImageView) deeplink.findViewById(R.id.testedAppIcon)).getDrawable()).getBitmap());
        // The field starts with the scheme stored under Deeplink.LAST_SCHEME.
        assertEquals("myapp", text(deeplink, R.id.editScheme));
        deeplink.findViewById(R.id.deeplinkCheckbox).performClick();
        assertEquals("http://", text(deeplink, R.id.editScheme));
        deeplink.findViewById(R.id.deeplinkCheckbox).performClick();
        assertEquals("", text(deeplink, R.id.editScheme));

        // The answer names Receiver explicitly and carries the retargeting flag as a JSON string
        // in params.
        Intent answer = new Intent().setComponent(new ComponentName(app, Receiver.class))
                .putExtra("params", "{\"testAppMode_retargeting\":\"true\"}");
        assertEquals("Test Passed!", runTest(c, answer));
    }

    @Test
    public void noAnswerGivesNoResponse() {
        // Without a broadcast the wait runs out and the result reads No Response.
        assertEquals("No Response", runTest(openDeeplink(PKG), null));
    }

    @Test
    public void undeclaredSchemeIsNotFound() {
        ActivityController<Deeplink> c = openDeeplink(PKG);
        ((EditText) c.get().findViewById(R.id.editScheme)).setText("other");
        c.get().findViewById(R.id.deeplinksend).performClick();
        assertTrue(text(c.get(), R.id.deeplinkStatus).startsWith("Deeplink configuration for other:// not found in " + PKG));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noStoredAdvertisingIdAsksForTheIntegrationTest() {
        // Set before openDeeplink, so no advertising ID is stored for the main screen to find.
        gaid = null;
        ActivityController<Deeplink> c = openDeeplink(PKG);
        c.get().findViewById(R.id.deeplinksend).performClick();
        assertEquals("Please run an SDK Integration test on " + PKG + " before testing Retargeting", text(c.get(), R.id.deeplinkStatus));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void packageNotPassedGetsToast() {
        // The stored passed package differs from the typed one, so the main screen shows a toast
        // instead of starting Deeplink.
        assertNull(openDeeplink("com.example.other"));
        assertEquals("SDK Integration Test must be passed before testing Retargeting", ShadowToast.getTextOfLatestToast());
    }

    /** Installs the tested app, presses deeplink on the main screen for it; null if Deeplink did not open. */
    private ActivityController<Deeplink> openDeeplink(String passed) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Tested App";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.setUnbadgedApplicationIcon(PKG, icon);
        ComponentName link = new ComponentName(PKG, PKG + ".LinkActivity");
        pm.addActivityIfNotPresent(link);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("myapp");
        pm.addIntentFilterForActivity(link, filter);
        // passedPackage names the package that passed the integration test; the deeplink button
        // opens Deeplink only when it matches the typed name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("passedPackage", passed).commit();
        app.getSharedPreferences("AFIntegrationText", 0).edit()
                .putString("GAID", gaid).putString(Deeplink.LAST_SCHEME, "myapp").commit();

        Activity main = Robolectric.buildActivity(ReferrerSender.class).setup().get();
        ((TextView) main.findViewById(R.id.packageName)).setText(PKG);
        main.findViewById(R.id.deeplink).performClick();
        // getNextStartedActivity also removes the intent, so later checks see only newer starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(Deeplink.class, next).setup();
    }

    /** Sends the declared scheme, leaves for the browser, lets the tested app answer (or not) and opens the notified result. */
    private String runTest(ActivityController<Deeplink> c, Intent answer) {
        ((EditText) c.get().findViewById(R.id.editScheme)).setText("myapp");
        c.get().findViewById(R.id.deeplinksend).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // advertising_id here is the field's default, so this check holds only while gaid is
        // unchanged.
        assertEquals("http://links.attribution.example/" + PKG + "?pid=AppsFlyer_Test&c=Test&af_dp=myapp%3A%2F%2F"
                + "&af_force_dp=true&is_retargeting=true&advertising_id=gaid-123", browser.getDataString());
        // Stopping Deeplink mirrors the user leaving for the browser.
        c.pause().stop();
        if (answer != null) {
            app.sendBroadcast(answer);
        }
        // Advancing the looper clock runs the callbacks the app posted for the next 7 seconds
        // without real waiting, enough for either the answer or the timeout to post the
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The first posted notification's PendingIntent keeps the intent it would start, and that
        // intent opens the result screen.
        Intent result = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        return text(Robolectric.buildActivity(RetargetResultActivity.class, result).setup().get(), R.id.retarget_result_textView);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
