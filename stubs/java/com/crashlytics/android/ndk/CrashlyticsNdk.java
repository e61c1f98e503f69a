// Stand-in for the crash-reporting kit's native part, which is not served: a kit that does nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
