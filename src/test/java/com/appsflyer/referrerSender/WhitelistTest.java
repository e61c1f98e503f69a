/*
 * Robolectric tests that drive the whitelist flow through the app's screens: the launcher screen
 * opens WhitelistController, Google sign-in is answered by giving LoginActivity a built account,
 * and the login result is handed back to the whitelist screen. Services that the screens start are
 * not run by Robolectric on their own, so runServices creates and starts each queued one. Results
 * are checked through toasts, dialogs, started intents and a POST to the test-device endpoint,
 * which should list a device once it has been added. Each test that adds a device first writes a
 * fresh random ANDROID_ID, so an earlier add of the same id cannot turn a first add into a
 * duplicate. waitFor idles the main looper between checks so that callbacks from background work
 * reach the UI.
 */
package com.appsflyer.referrerSender;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.login.LoginActivity;
import com.appsflyer.referrerSender.data.AddToWhiteListService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Whitelist: the screen opened from the launcher, Google sign-in, login and the add at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    /**
     * The Robolectric application, used for strings, the content resolver, the package manager and
     * the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signedInDeviceIsAddedAndReferrerSenderCountsItWhitelisted() throws Exception {
        // A fresh id, so the first add of this device succeeds and the test-device lookup can find
        // it by this exact value.
        String androidId = newAndroidId();
        ActivityController<WhitelistController> wc = open();
        WhitelistController wl = wc.get();
        TextView ip = wl.findViewById(R.id.ip_address), adId = wl.findViewById(R.id.advertising_id);
        // Both fields are filled asynchronously, so their non-empty text is the sign that the
        // lookups have finished.
        waitFor(() -> ip.length() > 0 && adId.length() > 0);
        // The advertising id cannot be read under Robolectric, so the screen is expected to show
        // its error text instead of an id.
        assertEquals(app.getString(R.string.google_advertising_id_error), adId.getText().toString());
        EditText name = wl.findViewById(R.id.device_name);
        // The device name field starts as the build model and is editable before sign-in.
        assertEquals(Build.MODEL, name.getText().toString());
        name.setText("Phone " + androidId);

        // A known account makes login finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn(wc, "tester@example.com")).getResultCode());
        // The edited name must survive the pause and resume around the login round trip.
        assertEquals("Phone " + androidId, name.getText().toString());
        // The result of the login shows a progress dialog that stays up until the add service
        // reports back.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs the add service that the login result started; without this the dialog and the
        // toast would never change.
        runServices();
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.add_to_while_list)));
        assertFalse(progress.isShowing());
        // The server's record must hold the account id mapped to the signed-in email and the name
        // typed above, which shows the edited name is what was sent.
        JSONObject found = new JSONObject(testDevice(androidId));
        assertEquals("4242", found.getString("account_id"));
        assertEquals("Phone " + androidId, found.getJSONObject("device").getString("name"));

        // Installing the package in the shadow package manager lets ReferrerSender work with it as
        // an installed app.
        PackageInfo tested = new PackageInfo();
        tested.packageName = "com.example.whitelisted";
        shadowOf(app.getPackageManager()).installPackage(tested);
        // After a successful add the whitelist screen starts ReferrerSender; its intent is used to
        // build that screen.
        Intent back = shadowOf(wl).getNextStartedActivity();
        assertEquals(ReferrerSender.class.getName(), back.getComponent().getClassName());
        ReferrerSender main = Robolectric.buildActivity(ReferrerSender.class, back).setup().get();
        ((TextView) main.findViewById(R.id.packageName)).setText(tested.packageName);
        main.findViewById(R.id.send).performClick();
        // IS_WHITELISTED is static, so it reflects the add made earlier in this test once send is
        // pressed.
        assertTrue(ReferrerSender.IS_WHITELISTED);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so when this countdown
        // runs, the tasks queued by the send click have finished; 20 seconds is the limit.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(20, TimeUnit.SECONDS));
        // Delivers the main-thread callbacks those tasks posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sameDeviceAddedTwiceIsAlreadyThere() throws Exception {
        // The id is not needed here, only that it is new, so the first add is not already a
        // duplicate.
        newAndroidId();
        ActivityController<WhitelistController> wc = open();
        // The same device is added twice: the first round expects the added toast, the second the
        // already-exists toast.
        for (int toast : new int[]{R.string.add_to_while_list, R.string.device_already_exist}) {
            signIn(wc, "tester@example.com");
            runServices();
            waitFor(() -> ShadowToast.showedToast(app.getString(toast)));
        }
    }

    @Test
    public void emailWithoutAccountAddsNothing() throws Exception {
        String androidId = newAndroidId();
        ActivityController<WhitelistController> wc = open();
        // No account exists for this email, so login ends without a result.
        LoginActivity login = signIn(wc, "nobody@example.com");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getResultIntent());
        // No progress dialog was opened, since the add step never started.
        assertNull(ShadowDialog.getLatestDialog());
        // Drains the started-service queue and fails if any of the drained services is the add
        // service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            assertFalse(i.getComponent().getClassName().equals(AddToWhiteListService.class.getName()));
        // The test-device lookup must report the fresh id as unknown.
        assertTrue(testDevice(androidId).contains("device does not exist in DB"));
    }

    @Test
    public void failedIpLookupShowsNoNetworkOrIpError() throws Exception {
        // Kept to be restored in the finally block so later tests reach the network again.
        ProxySelector proxies = ProxySelector.getDefault();
        int closed;
        // Binding port 0 gives a free port; closing the socket leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed))); // no network: IOException
        try {
            open();
            // A failed IP lookup shows the no-network toast.
            waitFor(() -> ShadowToast.showedToast(app.getString(R.string.no_network_ip_address)));
        } finally {
            ProxySelector.setDefault(proxies);
        }
        ResponseCache.setDefault(new ResponseCache() { // the lookup answers with an empty body
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return new SecureCacheResponse() {
                    public Map<String, List<String>> getHeaders() { return Map.of(); }
                    public InputStream getBody() { return new ByteArrayInputStream(new byte[0]); }
                    public String getCipherSuite() { return null; }
                    public List<Certificate> getLocalCertificateChain() { return null; }
                    public List<Certificate> getServerCertificateChain() { return null; }
                    public Principal getPeerPrincipal() { return null; }
                    public Principal getLocalPrincipal() { return null; }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Nothing is stored, so only the get above shapes the answers.
                return null;
            }
        });
        try {
            View ip = open().get().findViewById(R.id.ip_address);
            waitFor(() -> ShadowToast.showedToast(app.getString(R.string.ip_address_error)));
            // On the error the IP field is hidden.
            assertEquals(View.GONE, ip.getVisibility());
        } finally {
            // Removing the cache lets later requests go to the network.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void shareSendsTheDeviceData() throws Exception {
        WhitelistController wl = open().get();
        TextView ip = wl.findViewById(R.id.ip_address);
        // Waiting for the IP makes the shared text include it.
        waitFor(() -> ip.length() > 0);
        wl.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(wl).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is exactly the fixed prefix followed by the shown IP.
        assertEquals("Device data\n\n IP address: " + ip.getText(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String newAndroidId() {
        String id = "wl-" + UUID.randomUUID();
        // The id is written where the app reads ANDROID_ID from; the prefix plus a random UUID
        // keeps each test's id distinct.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    /** Presses whitelist on the launcher screen and runs the services the new screen starts. */
    private ActivityController<WhitelistController> open() {
        // Builds the launcher screen, presses whitelist and builds WhitelistController from the
        // intent it started.
        Activity main = Robolectric.buildActivity(ReferrerSender.class).setup().get();
        main.findViewById(R.id.whitelist).performClick();
        ActivityController<WhitelistController> wc =
                Robolectric.buildActivity(WhitelistController.class, shadowOf(main).getNextStartedActivity()).setup();
        // Runs the services that the new screen started while being set up.
        runServices();
        return wc;
    }

    /** Presses whitelist, answers the Google sign-in as the host would, and hands the login result back. */
    private LoginActivity signIn(ActivityController<WhitelistController> wc, String email) throws Exception {
        WhitelistController wl = wc.get();
        // From here starting an activity that no declared component resolves throws, so a wrong
        // login or sign-in intent fails the test.
        shadowOf(app).checkActivities(true);
        wl.findViewById(R.id.whitelist_btn).performClick();
        Intent toLogin = shadowOf(wl).getNextStartedActivityForResult().intent;
        // The whitelist screen is paused while login is on top, as on a device, and resumed once
        // the result is back.
        wc.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // LoginActivity starts Google sign-in for a result on creation; that request is answered
        // here rather than by Play services.
        Intent toGoogle = shadowOf(login).getNextStartedActivityForResult().intent;
        // The email is put into the JSON text without escaping, so it must not contain quotes or
        // backslashes.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"email\":\"" + email
                + "\",\"tokenId\":\"token\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o\"}");
        // The account and a success Status travel under the extra names that the sign-in result is
        // read from.
        shadowOf(login).receiveResult(toGoogle, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // Login finishes only after its own work on the account, which may take a while, so this
        // waits for it.
        waitFor(login::isFinishing);
        // Hands the login's result code and intent to the whitelist screen as the result of its
        // request.
        shadowOf(wl).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        wc.resume();
        return login;
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        try {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i)
                        .create().startCommand(0, 0);
        } catch (ClassNotFoundException e) {
            // A queued service whose class cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks before each sleep, then idles the main looper: up to 750 rounds of 20 ms, about
        // 15 seconds in all.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /** Asks the stand-in whether this Android ID is a test device. */
    private static String testDevice(String androidId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://testdevices.attribution.example/test_app_is_test_device").openConnection();
        // Enabling output makes the connection send a POST with the JSON body.
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("app_id", "com.example.tested").put("device_id", androidId).toString().getBytes(UTF_8));
        // Returns the raw response body, whether the device was found or not.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }
}
