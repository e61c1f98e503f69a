/*
 * Fetches install data for an app and device off the main thread, then checks the response on the
 * main thread and reports the verification outcome to a ResultActivity.
 */
package com.appsflyer.referrerSender

import android.app.Activity
import android.os.AsyncTask
import app.io.readText
import app.strings.contains
import java.net.HttpURLConnection
import java.net.URL

class IsNonOrganicTask(
    private val activity: Activity
) : AsyncTask<String, Void, String>() {

    /**
     * Expects at least three params in this order: app id, dev key, device id; if
     * ReferrerSender.channel is set, it is appended to the app id after a hyphen.
     */
    override fun doInBackground(vararg params: String): String {
        val appId = params[0]
        val devKey = params[1]
        val afUid = params[2]

        val appsIdString = if(ReferrerSender.channel != null){
            "$appId-${ReferrerSender.channel}"
        } else {
            appId
        }

        val url = URL("https://api.appsflyer.com/install_data/v3/$appsIdString?devkey=$devKey&device_id=$afUid")
        val client = url.openConnection() as HttpURLConnection

        try {
            return client.inputStream.bufferedReader().readText()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            client.disconnect()
        }

        // Any failed request gives an empty response, which takes the not-verified branch.
        return ""
    }

    override fun onPostExecute(response: String) {

        //Verification stage
        if(response.contains("Non-organic") && response.contains(ReferrerSender.TIME_OF_TEST.toString())){
            if (activity is ResultActivity) {
                activity.testPassedAndVerified()
            }
        } else {
            if (activity is ResultActivity) {
                activity.testPassedAndNotVerified()
            }
        }
    }
}
