/*
 * Checks the app as the host starts it: the Application class and its first log, then the launcher
 * activity found from the manifest, filled from saved preferences and the installed package list.
 */
package com.appsflyer.referrerSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** The app as its host starts it: AFApplication, then the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherScreenShowsSuggestionsAndLastPackage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The runner builds the manifest's Application class before the test runs.
        assertTrue(app instanceof AFApplication);
        // The application's startup logged startTracking before any activity existed.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").get(0).msg.startsWith("startTracking"));

        PackageInfo tested = new PackageInfo();
        tested.packageName = "com.example.tested";
        tested.applicationInfo = new ApplicationInfo();
        tested.applicationInfo.packageName = tested.packageName;
        tested.applicationInfo.nonLocalizedLabel = "Tested App";
        shadowOf(app.getPackageManager()).installPackage(tested);
        // Saved before the screen is built, so its creation can fill the package field from
        // lastPackageName.
        app.getSharedPreferences(ReferrerSender.AF_SHARED_PREF, 0).edit()
                .putString("lastPackageName", "com.example.tested").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved from the launch intent, so the test follows the manifest
        // rather than naming an activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        AutoCompleteTextView packageField = screen.findViewById(R.id.packageName);
        assertEquals("com.example.tested", packageField.getText().toString());
        ListAdapter suggestions = packageField.getAdapter();
        boolean found = false;
        for (int i = 0; i < suggestions.getCount(); i++) {
            // Each suggestion is a map with appName and packageName keys.
            Map<?, ?> item = (Map<?, ?>) suggestions.getItem(i);
            // |= keeps found true once any item matches.
            found |= "Tested App".equals(item.get("appName")) && "com.example.tested".equals(item.get("packageName"));
        }
        assertTrue(found);
        // The wait spinner's default selection.
        assertEquals("5 seconds", ((Spinner) screen.findViewById(R.id.waitSelector)).getSelectedItem());
        assertNotNull(screen.findViewById(R.id.send));
        assertNotNull(screen.findViewById(R.id.deeplink));
        assertNotNull(screen.findViewById(R.id.whitelist));
    }
}
