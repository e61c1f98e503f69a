/*
 * Tests deep linking into the selected app. On send, the screen saves the typed scheme and
 * resolves browsable VIEW activities for it. For the first matching filter it opens a test link
 * that carries the scheme as af_dp along with the stored GAID, then sets isWentToBackGround. When
 * the screen stops, a timer starts. Unless Receiver reports a response or onResume clears the flag
 * first, the timer opens RetargetResultActivity. The static flags are shared with Receiver and
 * other classes in the package.
 */
package com.appsflyer.referrerSender;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

public class Deeplink extends Activity {
    public static final String LAST_SCHEME = "lastScheme";
    private static final String AF_SHARED_PREF = "AFIntegrationText";
    public static final String AF_TEST_MEDIA_SRC = "AppsFlyer_Test";
    private static String PACKAGE_NAME;
    /**
     * Loaded from preferences in onCreate; when it is null, the send handler refuses to build a
     * link.
     */
    private static String GAID;
    /**
     * Set after a test link is opened, and cleared in onResume or when the fallback timer fires;
     * onStop's timer only acts while it is still true.
     */
    static boolean isWentToBackGround = false;
    /**
     * Set when the resolved activity is NATIVE_UNITY_ACTIVITY while ReferrerSender.isUnity is
     * true; nothing here resets it, so it stays true for later sends.
     */
    static boolean isUnityActivity = false;

    private static final String NATIVE_UNITY_ACTIVITY = "com.appsflyer.GetDeepLinkingActivity";
    private static final String APP_APPSFLYER_COM = "links.attribution.example";
    /**
     * Milliseconds onStop waits for Receiver before falling back to the result screen.
     */
    private static final int TESTED_APP_TIMEOUT = 6000;
    private Button mDeeplinkSend;
    private EditText mScheme;
    private CheckBox mCheckbox;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deeplink);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.testedAppName)).setText(ReferrerSender.SELECTED_APP_NAME);
        ((TextView) findViewById(R.id.testedPackageName)).setText(ReferrerSender.SELECTED_PACKAGE_NAME);

        if (ReferrerSender.SELECTED_APP_ICON != null) {
            ((ImageView) findViewById(R.id.testedAppIcon)).setImageDrawable(ReferrerSender.SELECTED_APP_ICON);
        }

        final TextView statusLabel = findViewById(R.id.deeplinkStatus);
        mScheme = findViewById(R.id.editScheme);
        mDeeplinkSend = findViewById(R.id.deeplinksend);
        mCheckbox = findViewById(R.id.deeplinkCheckbox);
        mScheme.setHint(R.string.selectScheme);


        // The last scheme and the GAID come from the same private preferences file; the scheme is
        // rewritten on every send.
        final SharedPreferences sharedPreferences = getSharedPreferences(AF_SHARED_PREF, Context.MODE_PRIVATE);
        String lastScheme = sharedPreferences.getString(LAST_SCHEME, null);
        GAID = sharedPreferences.getString("GAID", null);


        if (lastScheme != null) {
            mScheme.setText(lastScheme);
        }


        mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mScheme.getText().toString().contains("http://")) {
                    mScheme.setText("");
                } else {
                    mScheme.setText("http://");
                    int length = mScheme.getText().length();
                    mScheme.setSelection(length, length);
                }
            }
        });


        mDeeplinkSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statusLabel.setText("");
                hideSoftKeyboard();
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString(LAST_SCHEME, mScheme.getText().toString());
                // commit writes synchronously, so the scheme is stored before the link leaves the
                // app.
                edit.commit();
                PackageManager packageManager = getPackageManager();
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);

                String desiredScheme = mScheme.getText().toString().trim();
                if (!desiredScheme.contains("://")) {
                    desiredScheme += "://";
                }
                i.setData(Uri.parse(desiredScheme));
                // GET_RESOLVED_FILTER fills info.filter, which the loop needs to confirm that each
                // match declares VIEW and BROWSABLE.
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(i, PackageManager.GET_RESOLVED_FILTER);
                for (ResolveInfo info : resolveInfoList) {
                    ActivityInfo activityInfo = info.activityInfo;
                    IntentFilter filter = info.filter;
                    if (filter != null && filter.hasAction(Intent.ACTION_VIEW) && filter.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                        String packageName = activityInfo.packageName;
                        String activityName = activityInfo.name;
                        if (ReferrerSender.isUnity && activityName.equals(NATIVE_UNITY_ACTIVITY)) {
                            isUnityActivity = true;
                        }

                        try {
                            System.out.println("Activity " + packageName + "/" + activityName);
                            // A null GAID throws here and is caught by the outer handler, which
                            // tells the user to run an SDK integration test first.
                            Objects.requireNonNull(GAID);
                            try {

                                // The whole scheme is URL-encoded into af_dp so its "://" and
                                // query characters stay inside one parameter; the link also forces
                                // the deep link and marks the click as retargeting for the stored
                                // advertising id.
                                String encoded = URLEncoder.encode(desiredScheme, "UTF-8");
                                URL url = new URL("http://" + APP_APPSFLYER_COM + "/" + ReferrerSender.SELECTED_PACKAGE_NAME + "?" +
                                        "pid=" + AF_TEST_MEDIA_SRC + "&c=Test&af_dp=" + encoded
                                        + "&af_force_dp=true" + "&is_retargeting=true&advertising_id="
                                        + GAID);
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                                Toast.makeText(Deeplink.this, "Opening URL: \n" + url, Toast.LENGTH_LONG).show();
                                startActivity(i);
                                // Only the first matching activity is used; returning here skips
                                // the not-found message, and the flag arms the timer started in
                                // onStop.
                                isWentToBackGround = true;
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // After a link-building failure the loop moves on to the next
                                // match, except when isUnity is set and no NATIVE_UNITY_ACTIVITY
                                // was seen; then it stops and shows guidance.
                                if (ReferrerSender.isUnity && !isUnityActivity) {
                                    statusLabel.setText(Html.fromHtml("Unity Plugin Detected <br/>" +
                                            " Please use the following activity for Deep Link handling in Unity:<br/>"
                                            + NATIVE_UNITY_ACTIVITY));
                                    return;
                                }
                            }
                        } catch (NullPointerException ne) {
                            statusLabel.setText("Please run an SDK Integration test on " + ReferrerSender.SELECTED_PACKAGE_NAME + " before testing Retargeting");
                            return;
                        }
                    }
                }

                // Reached when no resolved activity had a VIEW and BROWSABLE filter, or when every
                // match failed without returning.
                statusLabel.setText(Html.fromHtml
                        ("Deeplink configuration for <b>" + desiredScheme + "</b> not found in " + ReferrerSender.SELECTED_PACKAGE_NAME
                                + ".<br/>Please make sure you have the correct Intent-Filter in your AndroidManifest's Activity tag."));

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen clears the flag, so a timer still running from onStop does
        // nothing when it finishes.
        isWentToBackGround = false;
        ((TextView) findViewById(R.id.testedAppName)).setText(ReferrerSender.SELECTED_APP_NAME);
        ((TextView) findViewById(R.id.testedPackageName)).setText(ReferrerSender.SELECTED_PACKAGE_NAME);

        if (ReferrerSender.SELECTED_APP_ICON != null) {
            ((ImageView) findViewById(R.id.testedAppIcon)).setImageDrawable(ReferrerSender.SELECTED_APP_ICON);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        final Intent intent = new Intent(getApplicationContext(), RetargetResultActivity.class);
        if (isWentToBackGround) {
            // Reset before waiting, so only a broadcast that arrives after this point counts;
            // Receiver sets it back to true.
            Receiver.didRecieveResponse = false;
            new CountDownTimer(TESTED_APP_TIMEOUT, 1000) {

                public void onTick(long millisUntilFinished) {


                }

                public void onFinish() {
                    if (isWentToBackGround && !Receiver.didRecieveResponse) {
                        // From Android 10 (Q) on, the result screen is offered through a
                        // notification instead of being started from the background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            sendNotification(getApplicationContext(), intent);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                        isWentToBackGround = false;
                    }
                }
            }.start();
        }
    }


    private void sendNotification(Context context, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras; Receiver's notification also uses id 1, so one notification replaces the other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, ReferrerSender.CHANNEL_ID)
                        .setContentTitle("No startTracking() detected within 5 seconds")
                        .setSmallIcon(R.drawable.warn)
                        .setContentText("To see test results, click here")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1, notification);
    }

    public static void setWentToBackGround(boolean wentToBackGround) {
        isWentToBackGround = wentToBackGround;
    }

    /**
     * Does nothing when no view has focus.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
