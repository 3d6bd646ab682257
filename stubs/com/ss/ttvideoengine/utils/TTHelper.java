// Stand-in for the video engine SDK's TTHelper (com.ss.ttvideoengine.utils): parsing helpers.
package com.ss.ttvideoengine.utils;

public class TTHelper {
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
