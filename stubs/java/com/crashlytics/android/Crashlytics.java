// Stand-in for the crash-reporting kit, which is not served: it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email " + email);
    }
}
