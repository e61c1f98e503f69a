// Stand-in for the attribution SDK's logger, which is not served: it writes to the Android log.
package com.appsflyer;

import android.util.Log;

public class AFLogger {

    public static void afRDLog(String message) {
        Log.d("AppsFlyer", message);
    }
}
