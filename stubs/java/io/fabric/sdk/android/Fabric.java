// Stand-in for the crash-reporting framework, which is not served: it logs the kits it is started
// with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "with " + context.getPackageName() + " " + Arrays.toString(kits));
    }
}
