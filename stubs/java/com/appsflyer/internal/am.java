// Stand-in for the attribution SDK's internal logger, which is not served: it writes to the
// Android log.
package com.appsflyer.internal;

import android.util.Log;

public final class am {

    public static am Ι;

    public void Ι(Throwable throwable, String tag, String message) {
        Log.e(tag, message, throwable);
    }
}
