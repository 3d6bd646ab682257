/*
 * Checks for and enters Android's system picture-in-picture mode for an activity, without keeping
 * any state. isSupported gates everything on API 26 (O). isActive returns false on a null activity
 * or an older platform. enterPictureInPicture rejects unusable ratios, only warns when the PiP
 * feature is not reported, builds the params and returns the platform's answer. It turns any
 * exception into false.
 */
package com.volcengine.VolcApiEngine.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

/** Wraps Android system PiP (API 26+). */
public final class SystemPictureInPictureHelper {
    private static final String TAG = "SystemPictureInPictureHelper";
    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * Private constructor: only the static methods are used.
     */
    private SystemPictureInPictureHelper() {}

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isActive(Activity activity) {
        if (activity == null || !isSupported()) {
            return false;
        }
        return activity.isInPictureInPictureMode();
    }

    /**
     * Enters system PiP.
     *
     * @param enableAutoEnterFromRecents API 31+ only; ignored on older API.
     */
    public static boolean enterPictureInPicture(Activity activity, float aspectRatio, boolean enableAutoEnterFromRecents) {
        if (!isSupported()) {
            logger.warn("[PIP][%s] System PiP requires API26+", TAG);
            return false;
        }
        // Zero or negative ratios are rejected before any platform call, so a caller gets false
        // rather than an exception.
        if (aspectRatio <= 0f) {
            logger.warn("[PIP][%s] Invalid aspect ratio: %s", TAG, aspectRatio);
            return false;
        }

        boolean hasFeature = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (!hasFeature) {
            // Not fatal: try to enter anyway.
            logger.warn("[PIP][%s] PackageManager does not report FEATURE_PICTURE_IN_PICTURE; enter may fail", TAG);
        }

        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // The ratio is rounded to hundredths: 16/9 ≈ 1.7778 becomes 178/100. A tiny positive
            // value such as 0.004 rounds to 0 and is raised to 1/100, so the Rational never has a
            // zero numerator.
            int x100 = Math.round(aspectRatio * 100f);
            if (x100 < 1) {
                x100 = 1;
            }
            Rational ratio = new Rational(x100, 100);
            builder.setAspectRatio(ratio);
            // setAutoEnterEnabled exists only from API 31 (S), so on older platforms the flag is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(enableAutoEnterFromRecents);
            }
            boolean ok = activity.enterPictureInPictureMode(builder.build());
            logger.debug("[PIP][%s] enterPictureInPictureMode -> %s", TAG, ok);
            return ok;
        } catch (Exception e) {
            logger.error("[PIP][%s] enterPictureInPictureMode failed: %s", TAG, e.getMessage());
            return false;
        }
    }
}
