/*
 * Shows the result of a retargeting test for the app chosen in ReferrerSender. onCreate inflates
 * the layout and binds drawables and views into lateinit fields. onResume then fills them from
 * ReferrerSender's selected app and from the launching intent's data extra. A map-valued extra
 * marks the test as passed; no extra, or a String extra, marks it as having no response.
 */
package com.appsflyer.referrerSender

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class RetargetResultActivity : AppCompatActivity() {

    private lateinit var vi: Drawable
    private lateinit var x: Drawable
    private lateinit var warn: Drawable
    private lateinit var appNameLabel: TextView
    private lateinit var appPackageLabel: TextView
    private lateinit var retargetTestedAppIcon: ImageView
    private lateinit var retargetResultImageView: ImageView
    private lateinit var retargetResultTextView: TextView
    private lateinit var retargetResultMessageTextView: TextView
    private lateinit var appIcon: Drawable


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retarget_result)
        setViews()
    }

    /**
     * Must run before any field is read, since every field here is lateinit; onCreate calls it,
     * and the lifecycle runs onCreate before onResume.
     */
    private fun setViews() {
        vi = ContextCompat.getDrawable(this, R.drawable.vi)!!
        x = ContextCompat.getDrawable(this, R.drawable.x)!!
        warn = ContextCompat.getDrawable(this, R.drawable.warn)!!
        appNameLabel = findViewById(R.id.reaterget_testedAppsName)
        appPackageLabel = findViewById(R.id.retarget_testedAppPackageName)
        retargetTestedAppIcon = findViewById(R.id.retarget_testedAppIcon)
        retargetResultImageView = findViewById(R.id.retarget_result_imageView)
        retargetResultTextView = findViewById(R.id.retarget_result_textView)
        retargetResultMessageTextView = findViewById(R.id.retarget_result_message_textView)
    }

    override fun onResume() {
        super.onResume()
        Deeplink.setWentToBackGround(false)

        val selectedPackageName = ReferrerSender.SELECTED_PACKAGE_NAME
        appNameLabel.text = ReferrerSender.SELECTED_APP_NAME
        appPackageLabel.text = selectedPackageName

        // Without a selected icon, the image view keeps whatever it showed before.
        if (ReferrerSender.SELECTED_APP_ICON != null) {
            try {
                appIcon = ReferrerSender.SELECTED_APP_ICON
            } finally {
                retargetTestedAppIcon.setImageDrawable(appIcon)
            }
        }

        // Results are shown only when a package name is selected; with none, the result views are
        // left unchanged.
        selectedPackageName?.let {
            val extra = intent.getSerializableExtra("data")
            val data = if (extra != null && extra !is String) extra as HashMap<*, *> else null
            if (data == null){
                testFailed()
            } else {
                testPassed()
            }
        }

    }

    /**
     * Called from onResume after the views are bound; it sets the image, headline and message
     * together.
     */
    fun testPassed() {
        retargetResultImageView.setImageDrawable(vi)
        retargetResultTextView.text = "Test Passed!"
        retargetResultMessageTextView.setText(R.string.retargeting_success)
    }

    fun testFailed() {
        retargetResultTextView.text = "No Response"
        retargetResultImageView.setImageDrawable(warn)
        retargetResultMessageTextView.setText(R.string.retargeting_no_response)
    }


}
