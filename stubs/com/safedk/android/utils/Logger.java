// Stand-in for SafeDK's Logger (injected by the ad SDK's build instrumentation, served by no registry):
// only the member the app calls. It logs the message.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
