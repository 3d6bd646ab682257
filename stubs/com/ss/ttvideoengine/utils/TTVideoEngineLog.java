// Stand-in for the video engine SDK's TTVideoEngineLog (com.ss.ttvideoengine.utils): debug logging
// to logcat.
package com.ss.ttvideoengine.utils;

import android.util.Log;

public class TTVideoEngineLog {
    public static boolean d() {
        return Log.isLoggable("TTVideoEngine", Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
