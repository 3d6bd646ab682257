/*
 * Contract between callers and a floating mini-player. Callers set a Listener, open or close the
 * window with a Config and extra data, and read back whether it is open, its config and its extra
 * data. The outcome of opening comes later as a listener result code, not as a return value, and
 * later clicks, scaling and closing are reported through the same Listener.
 */
package com.volcengine.VolcApiEngine.pip;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * The floating (overlay) mini-player window: open, close, permission and configuration, with a
 * listener told of each step.
 */
public interface IFloatingWindowHelper {

    void setEventListener(Listener listener);

    void openFloatingWindow(Context context, Config config, Map<String, Object> extraDataMap);

    void closeFloatingWindow(Context context);

    void requestOverlayPermission(Context context);

    Config getConfig();

    boolean updateConfig(Config config);

    Map<String, Object> getExtraData();

    boolean isOpen();

    /**
     * Window settings; the defaults are those the service uses when an extra is missing.
     */
    class Config {
        /**
         * Width over height; the default is about 1.78.
         */
        public float aspectRatio = 16.0f / 9.0f;
        /**
         * Starting position; both coordinates default to 300.
         */
        public int x = 300;
        public int y = 300;
        /** 0: SurfaceView, 1: TextureView */
        public int viewType = 0;
        /**
         * Both flags are off by default.
         */
        public boolean startSmall = false;
        public boolean rememberState = false;

        /**
         * Leaves every field at its default.
         */
        public Config() {
        }

        /**
         * No argument is checked or clamped here.
         */
        public Config(float aspectRatio, int x, int y, int viewType, boolean startSmall, boolean rememberState) {
            this.aspectRatio = aspectRatio;
            this.x = x;
            this.y = y;
            this.viewType = viewType;
            this.startSmall = startSmall;
            this.rememberState = rememberState;
        }
    }

    /**
     * An interface nested in an interface is implicitly public and static, so implementers need no
     * helper instance.
     */
    interface Listener {
        /**
         * code 0 opened, 1 settings could not be opened, 2 denied or invalid, 3 unchanged,
         * 4 permission granted.
         */
        void onOpenFloatingWindowResult(int code, Map<String, Object> result);

        void onWindowViewUpdate(View view);

        void onClickFloatingWindow(Context context);

        void onClickFloatingWindowCloseBtn(Context context);

        void onClickFloatingWindowRestoreBtn(Context context);

        void onCustomBtnClick(Context context, String id, Map<String, Object> customTag);

        void onCloseFloatingWindow(Map<String, Object> result);

        void onFloatingWindowScale(Context context, boolean isScaleUp, int oldWidth, int oldHeight, int newWidth, int newHeight);

        /**
         * Whether the helper should ask for the overlay permission itself when it is missing.
         */
        default boolean onRequestOverlayPermission() {
            // Implementers that do not override this answer false.
            return false;
        }
    }
}
