/*
 * Shows the outcome of an install-attribution test for a chosen app. It reads the selected app and
 * the check results from static ReferrerSender fields, plus an optional "data" map in the
 * launching intent. onCreate inflates the layout, and setUpViews binds every view, preloads three
 * status drawables and wires each hidden message to a help page. onResume then fills each row with
 * a passed, failed or warning icon and, on several paths, reports a summary event through the
 * AppsFlyer library. Views must be bound before onResume, which the activity lifecycle ensures by
 * calling onCreate first.
 */
package com.appsflyer.referrerSender

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.appsflyer.AppsFlyerLib

import java.util.HashMap

class ResultActivity : AppCompatActivity() {

    /**
     * Drawable set on a row whose check passed; x is set on a failed row and warn on a row that
     * was not or could not be checked. All three are loaded once in setUpViews.
     */
    private lateinit var vi: Drawable
    private lateinit var x: Drawable
    private lateinit var warn: Drawable
    private lateinit var appPackageLabel: TextView
    private lateinit var appNameLabel: TextView
    private lateinit var iconImageView: ImageView
    private lateinit var permissionsImageView: ImageView
    private lateinit var whitelistImageView: ImageView
    private lateinit var dashboardImageView: ImageView
    private lateinit var receiverImageView: ImageView
    private lateinit var sdkResponseImageView: ImageView
    private lateinit var verifiedImageView: ImageView
    private lateinit var dashboardMessageTextView: TextView
    private lateinit var permissionsMessageTextView: TextView
    private lateinit var whitelistMessageTextView: TextView
    private lateinit var receiverMessageTextView: TextView
    private lateinit var sdkResponseMessageTextView: TextView
    private lateinit var verifiedMessageTextView: TextView
    /**
     * Text colors: red for failure messages, blue for the verified-install message.
     */
    private val red = Color.parseColor("#CB4335")
    private val blue = Color.parseColor("#3498DB")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integration_results)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setUpViews()
    }

    /**
     * Runs on every return to this screen, so the rows are recomputed each time from the current
     * ReferrerSender values and intent, and the result event can be sent again on each resume.
     */
    override fun onResume() {
        super.onResume()

        ReferrerSender.setIsBackground(false)
        appNameLabel.text = ReferrerSender.SELECTED_APP_NAME
        appPackageLabel.text = ReferrerSender.SELECTED_PACKAGE_NAME
        ReferrerSender.SELECTED_APP_ICON?.let { icon ->
            iconImageView.setImageDrawable(icon)
        }

        // Without a dashboard no further check is made. dashboardNotFound marks the other rows
        // with warnings, and the early return skips testComplete, which would otherwise overwrite
        // those warning icons with pass or fail ones.
        if (!ReferrerSender.IS_DASHBOARD_EXISTS) {
            dashboardNotFound()
            return
        }

        // The extra counts as an SDK response only when present and not a String. For example, a
        // missing extra or a String value both lead to noResponseFromSDK; any other value is cast
        // to a string map.
        val data = intent.getSerializableExtra("data")
        val responseHashmap =
            if (data != null && data !is String) data as HashMap<String, String> else null


        if (responseHashmap != null) {
            // The SDK row is marked passed as soon as a map arrives, before validateTest's task
            // produces any result.
            sdkResponseImageView.setImageDrawable(vi)
            validateTest(responseHashmap)
        } else {
            noResponseFromSDK()
        }
        // Runs after either branch, so the dashboard, whitelist, permissions and receiver rows are
        // always set from the static flags. The task started by validateTest runs asynchronously,
        // so execute has already returned by this point.
        testComplete()
    }

    /**
     * Handles the aborted test: reveals the linked dashboard message, marks the dashboard failed
     * and every other row with the warning icon, and reports an event with both outcome flags
     * false.
     */
    private fun dashboardNotFound() {

        dashboardMessageTextView.visibility = View.VISIBLE
        dashboardMessageTextView.text =
            "Test Aborted! Click here for more info on setting up an AppsFlyer dashbaord."
        dashboardImageView.setImageDrawable(x)
        whitelistImageView.setImageDrawable(warn)
        whitelistMessageTextView.text =
            "Not able to check whitelist-status if Dashboard doesn't exist"
        permissionsImageView.setImageDrawable(warn)
        receiverImageView.setImageDrawable(warn)
        sdkResponseImageView.setImageDrawable(warn)
        verifiedImageView.setImageDrawable(warn)

        sendAppsFlyerEventWithResults(responseFromSdk = false, installVerified = false)
    }

    /**
     * Sets the four configuration rows from ReferrerSender flags, revealing the linked message of
     * each failed row. Every failed message turns red except permissions, whose color is left
     * unchanged.
     */
    private fun testComplete() {
        if (ReferrerSender.IS_DASHBOARD_EXISTS) {
            dashboardImageView.setImageDrawable(vi)
        } else {
            dashboardMessageTextView.visibility = View.VISIBLE
            dashboardImageView.setImageDrawable(x)
            dashboardMessageTextView.setTextColor(red)
        }
        if (ReferrerSender.IS_WHITELISTED) {
            whitelistImageView.setImageDrawable(vi)
        } else {
            whitelistMessageTextView.visibility = View.VISIBLE
            whitelistImageView.setImageDrawable(x)
            whitelistMessageTextView.setTextColor(red)
        }
        if (ReferrerSender.IS_PERMISSIONS_EXISTS) {
            permissionsImageView.setImageDrawable(vi)
        } else {
            permissionsMessageTextView.visibility = View.VISIBLE
            permissionsImageView.setImageDrawable(x)
        }
        if (ReferrerSender.IS_RECEIVER_EXISTS) {
            receiverImageView.setImageDrawable(vi)
        } else {
            // Text set here as well as in noResponseFromSDK; this branch also makes it visible.
            receiverMessageTextView.text =
                "We are not able to test your app without INSTALL_REFERRER Broadcast Receiver being set up"
            receiverMessageTextView.visibility = View.VISIBLE
            receiverMessageTextView.setTextColor(red)
            receiverImageView.setImageDrawable(x)
        }
    }

    /**
     * Marks both SDK rows passed, shows the blue verified hint and stores the selected package
     * under "passedPackage" in the default shared preferences. apply writes asynchronously. It
     * then reports the event with both flags true. Public, unlike the other result methods.
     */
    fun testPassedAndVerified() {
        sdkResponseImageView.setImageDrawable(vi)
        verifiedImageView.setImageDrawable(vi)
        verifiedMessageTextView.text = "Check your dashboard for a Non-Organic Install"
        verifiedMessageTextView.visibility = View.VISIBLE
        verifiedMessageTextView.setTextColor(blue)
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            .putString(
                "passedPackage", ReferrerSender.SELECTED_PACKAGE_NAME
            ).apply()

        sendAppsFlyerEventWithResults(responseFromSdk = true, installVerified = true)
    }

    /**
     * Used when the SDK answered but the install was not confirmed. The hint depends on whitelist
     * status; for example, IS_WHITELISTED false gives "Whitelisting Required".
     */
    fun testPassedAndNotVerified() {
        if (ReferrerSender.IS_WHITELISTED) {
            verifiedMessageTextView.text = "Please Try Again!"
        } else {
            verifiedMessageTextView.text = "Whitelisting Required"
        }
        verifiedMessageTextView.setTextColor(red)
        verifiedMessageTextView.visibility = View.VISIBLE
        sdkResponseImageView.setImageDrawable(vi)
        verifiedImageView.setImageDrawable(x)

        sendAppsFlyerEventWithResults(responseFromSdk = true, installVerified = false)
    }

    /**
     * Marks both SDK rows failed. When the receiver is missing, only the receiver text is set here
     * and no event is sent; testComplete, which onResume calls next, replaces that text and shows
     * it in red. Otherwise the SDK message is shown in red and an event with both flags false is
     * reported.
     */
    private fun noResponseFromSDK() {
        sdkResponseImageView.setImageDrawable(x)
        verifiedImageView.setImageDrawable(x)
        if (!ReferrerSender.IS_RECEIVER_EXISTS) {
            receiverImageView.setImageDrawable(x)
            receiverMessageTextView.text =
                "We are not able to test your app without INSTALL_REFERRER BroadcastReceiver being set up"
        } else {
            sdkResponseMessageTextView.text =
                "startTracking() was not detected by the Test App. Click here for more info."
            sdkResponseMessageTextView.setTextColor(red)
            sdkResponseMessageTextView.visibility = View.VISIBLE
            sendAppsFlyerEventWithResults(responseFromSdk = false, installVerified = false)
        }
    }

    /**
     * Reads the "uid" and "appsflyerKey" entries, each null if absent, and passes them to
     * IsNonOrganicTask with the selected package, in the order package, key, id. The task is given
     * this activity.
     */
    private fun validateTest(responseHashmap: HashMap<String, String>) {
        val appsflyerID = responseHashmap["uid"]
        val devKey = responseHashmap["appsflyerKey"]
        IsNonOrganicTask(this).execute(
            ReferrerSender.SELECTED_PACKAGE_NAME, devKey, appsflyerID
        )
    }

    /**
     * Builds the result map from the two outcome flags plus the static ReferrerSender state. It
     * tracks the map through the AppsFlyer library, using the selected package name as the event
     * name.
     */
    private fun sendAppsFlyerEventWithResults(
        responseFromSdk: Boolean, installVerified: Boolean
    ) {
        val results = HashMap<String, Any?>()
        results["response_from_sdk"] = responseFromSdk
        results["install_verified"] = installVerified
        results["is_whitelisted"] = ReferrerSender.IS_WHITELISTED
        results["dashboard_exists"] = ReferrerSender.IS_DASHBOARD_EXISTS
        results["receiver_found"] = ReferrerSender.IS_RECEIVER_EXISTS
        results["is_android_O"] = ReferrerSender.IS_ANDROID_OREO
        results["time"] = ReferrerSender.TIME_OF_TEST
        AppsFlyerLib.getInstance().trackEvent(
            applicationContext, ReferrerSender.SELECTED_PACKAGE_NAME, results
        )
    }

    /**
     * Assigns every lateinit view and drawable, so it must run before onResume reads any of them.
     * Each !! throws if its drawable resource cannot be loaded.
     */
    private fun setUpViews() {
        vi = ContextCompat.getDrawable(this, R.drawable.vi)!!
        x = ContextCompat.getDrawable(this, R.drawable.x)!!
        warn = ContextCompat.getDrawable(this, R.drawable.warn)!!
        appNameLabel = findViewById(R.id.testedAppsName1)
        appPackageLabel = findViewById(R.id.testedAppPackageName1)
        iconImageView = findViewById(R.id.testedAppIcon1)
        dashboardImageView = findViewById(R.id.dashboard_imageView)
        whitelistImageView = findViewById(R.id.whitelist_imageView)
        permissionsImageView = findViewById(R.id.permissions_imageView)
        sdkResponseImageView = findViewById(R.id.sdk_response_imageView)
        verifiedImageView = findViewById(R.id.verified_imageView)
        receiverImageView = findViewById(R.id.receiver_imageView)

        // These three rows start with the warning icon, so they read as unchecked until onResume
        // decides them. The other status icons are not set here.
        sdkResponseImageView.setImageDrawable(warn)
        verifiedImageView.setImageDrawable(warn)
        receiverImageView.setImageDrawable(warn)

        dashboardMessageTextView = findViewById(R.id.dashboard_message_textView)
        permissionsMessageTextView = findViewById(R.id.permissions_message_textView)
        whitelistMessageTextView = findViewById(R.id.whitelist_message_textView)
        receiverMessageTextView = findViewById(R.id.receiver_message_textView)
        sdkResponseMessageTextView = findViewById(R.id.sdk_response_message_textView)
        verifiedMessageTextView = findViewById(R.id.verified_message_textView)

        // All messages start hidden; the result methods reveal only those that apply.
        dashboardMessageTextView.visibility = View.GONE
        permissionsMessageTextView.visibility = View.GONE
        whitelistMessageTextView.visibility = View.GONE
        receiverMessageTextView.visibility = View.GONE
        sdkResponseMessageTextView.visibility = View.GONE
        verifiedMessageTextView.visibility = View.GONE

        // Tapping a message opens its help page through an ACTION_VIEW intent. LinkMovementMethod
        // also lets any link spans in the text respond.
        dashboardMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        dashboardMessageTextView.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://support.appsflyer.com/hc/en-us/articles/207377436-Adding-a-New-App-to-the-AppsFlyer-Dashboard")
            startActivity(i)
        }
        whitelistMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        whitelistMessageTextView.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://support.appsflyer.com/hc/en-us/articles/207031996--Whitelisting-a-Test-Device")
            startActivity(i)
        }
        permissionsMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        permissionsMessageTextView.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://support.appsflyer.com/hc/en-us/articles/207032126-AppsFlyer-SDK-Integration-Android#24-setting-the-required-permissions")
            startActivity(i)
        }
        // The receiver, SDK-response and verified messages all open the same troubleshooting page.
        receiverMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        receiverMessageTextView.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://support.appsflyer.com/hc/en-us/articles/210213753#possible-integration-errors")
            startActivity(i)
        }
        sdkResponseMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        sdkResponseMessageTextView.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://support.appsflyer.com/hc/en-us/articles/210213753#possible-integration-errors")
            startActivity(i)
        }
        verifiedMessageTextView.movementMethod = LinkMovementMethod.getInstance()
        verifiedMessageTextView.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://support.appsflyer.com/hc/en-us/articles/210213753#possible-integration-errors")
            startActivity(i)
        }
    }
}
