/*
 * Runs a floating picture-in-picture window through one shared helper object, which starts and
 * stops FloatingWindowService and relays window events to one registered Listener.
 * openFloatingWindow validates the request and, when it already holds overlay permission, starts
 * the service with the config values as intent extras. Otherwise it can launch AssistantActivity
 * to ask for permission. The service registers itself through setService and reports start and
 * stop through onStartService and onStopService; updates, view lookups and state saving work only
 * while that reference is set. When rememberState is on, the window position goes into
 * SharedPreferences on close and is read back into the config on the next open.
 */
package com.volcengine.VolcApiEngine.pip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 画中画控制类
 */
public class FloatingWindowHelper implements IFloatingWindowHelper {
    private static final String TAG = "FloatingWindowHelper";
    private static final VolcLogger logger = VolcLogger.getInstance();

    // SharedPreferences相关常量
    private static final String PREFS_NAME = "floating_window_state";
    /**
     * Keys in the floating_window_state preferences file, written together by saveWindowState and
     * read back by restoreWindowState.
     */
    private static final String KEY_SAVED_X = "saved_x";
    private static final String KEY_SAVED_Y = "saved_y";
    private static final String KEY_SAVED_WIDTH = "saved_width";
    private static final String KEY_SAVED_HEIGHT = "saved_height";
    private static final String KEY_SAVED_ASPECT_RATIO = "saved_aspect_ratio";
    private static final String KEY_SAVED_START_SMALL = "saved_start_small";

    // ===== 单例实现 =====
    private volatile static FloatingWindowHelper sInstance;

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock keep
     * two threads from creating two helpers.
     */
    public static FloatingWindowHelper getInstance() {
        if (sInstance == null) {
            synchronized (FloatingWindowHelper.class) {
                if (sInstance == null) {
                    sInstance = new FloatingWindowHelper();
                }
            }
        }
        return sInstance;
    }

    private FloatingWindowHelper() {
        // 私有构造函数，防止外部实例化
        logger.debug("[PIP][%s] Created FloatingWindowHelper singleton instance", TAG);
    }

    /**
     * Clears the listener and all session state without calling stopService, so a later
     * openFloatingWindow takes the not-running path.
     */
    public void destroy() {
        mListener = null;
        mConfig = null;
        mExtraDataMap = null;
        isRunning = false;
        mService = null;
        logger.debug("[PIP][%s] Destroyed FloatingWindowHelper singleton instance", TAG);
    }

    /**
     * 辅助Activity，用于处理权限请求
     */
    public static class AssistantActivity extends Activity {
        /**
         * Taken from the singleton once, when the activity is created; a listener registered after
         * that point does not receive this activity's result.
         */
        private Listener mListener;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mListener = FloatingWindowHelper.getInstance().getEventListener();

            // 打开系统悬浮窗权限设置页面
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the settings intent is sent without a package URI; on
                // older versions the URI for this app is added. Both use request code 1001.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 1001);
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1001);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // 检查权限状态并通知结果
            boolean hasPermission = Settings.canDrawOverlays(this);

            // Reports result 2 when permission is still missing and 4 when it was granted; the
            // activity does not open the window itself, so opening has to be requested again.
            if (!hasPermission) {
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(2, null);
                }
            } else {
                // 权限已经授予
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(4, null);
                }
            }

            finish();
        }
    }

    /**
     * Every listener callback in this class first checks for null, so events with no listener
     * registered are dropped without error.
     */
    private Listener mListener;
    private Config mConfig;
    private Map<String, Object> mExtraDataMap;
    // 运行状态
    private boolean isRunning;
    // 由Service设置
    private FloatingWindowService mService;

    /**
     * 画中画事件监听器
     */
    @Override
    public void setEventListener(Listener listener) {
        mListener = listener;
    }

    public Listener getEventListener() {
        return mListener;
    }

    /**
     * 打开画中画小窗
     *
     * @param context       应用上下文
     * @param config       配置参数
     * @param extraDataMap 传递给画中画小窗的额外数据
     */
    @Override
    public void openFloatingWindow(Context context, Config config, Map<String, Object> extraDataMap) {
        // 检查服务是否已运行
        if (isRunning) {
            // 检查配置是否发生变化
            if (hasConfigChanged(config)) {
                // 配置发生变化，更新现有实例的配置而不是重新打开
                boolean updateSuccess = updateConfig(config);
                // The extra data is replaced only when the update succeeds, so a failed update
                // keeps the map from the window that is still showing.
                if (updateSuccess) {
                    this.mExtraDataMap = extraDataMap;
                }
                if (mListener != null) {
                    if (updateSuccess) {
                        mListener.onOpenFloatingWindowResult(0, extraDataMap);
                    } else {
                        mListener.onOpenFloatingWindowResult(2, extraDataMap);
                    }
                }
                return;
            } else {
                // 配置没有变化，不需要重新设置服务
                if (mListener != null) {
                    // An open request identical to the running config changes nothing and is
                    // answered with result 3.
                    mListener.onOpenFloatingWindowResult(3, extraDataMap);
                }
                return;
            }
        }

        // An aspect ratio of zero or below is rejected before any state is stored; for example,
        // 0.0 gives result 2 and leaves mConfig as it was.
        if (context == null || config.aspectRatio <= 0) {
            if (mListener != null) {
                mListener.onOpenFloatingWindowResult(2, extraDataMap);
            }
            return;
        }

        // mConfig is the same object the caller passed, so restoreWindowState below writes the
        // saved x, y and startSmall into it, and those values then reach the intent extras.
        this.mConfig = config;
        this.mExtraDataMap = extraDataMap;

        // 如果配置中启用了状态记忆功能，尝试恢复上次保存的窗口位置和大小
        if (config.rememberState) {
            restoreWindowState(context, config);
        }

        // 确保 Service 已启动
        if (Settings.canDrawOverlays(context)) {
            // 权限已授予，直接启动 Service
            Intent intent = new Intent(context, FloatingWindowService.class);
            // The service takes its initial layout from these extras rather than reading mConfig.
            intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_ASPECT_RATIO, this.mConfig.aspectRatio);
            intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_X_POS, this.mConfig.x);
            intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_Y_POS, this.mConfig.y);
            intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_VIEW_TYPE, this.mConfig.viewType);
            intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_START_SMALL, this.mConfig.startSmall);
            intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_REMEMBER_STATE, this.mConfig.rememberState);
            context.startService(intent);
            // isRunning is set as soon as the start is requested; the success result 0 comes later
            // through onStartService, not from here.
            isRunning = true;
        } else {
            // 权限未授予，检查是否需要主动请求权限
            if (mListener != null && mListener.onRequestOverlayPermission()) {
                // 主动请求权限
                requestOverlayPermission(context);
            } else {
                // 不主动请求权限，返回权限错误
                if (mListener != null) {
                    // Without permission, result 2 is sent when no listener is set or when the
                    // listener declines to request permission.
                    mListener.onOpenFloatingWindowResult(2, extraDataMap);
                }
            }
        }
    }

    /**
     * 关闭画中画小窗
     *
     * @param context 应用上下文
     */
    @Override
    public void closeFloatingWindow(Context context) {
        // A close without an open is a no-op, which also means no state is saved.
        if (!isRunning) {
            return;
        }

        // 保存窗口状态（如果配置中启用了状态记忆功能）
        if (mConfig != null && mConfig.rememberState && mService != null) {
            // State has to be saved before stopService, because saveWindowState reads it from the
            // live service through mService.
            saveWindowState(context);
        }

        context.stopService(new Intent(context, FloatingWindowService.class));
        isRunning = false;
    }

    /**
     * 请求画中画权限
     *
     * @param context 应用上下文
     */
    @Override
    public void requestOverlayPermission(Context context) {
        // A null context reports result 2 with an "error" entry in the extra map, since no
        // activity can be started without it.
        if (context == null) {
            logger.error("[PIP][%s] Context is null, cannot request overlay permission.", TAG);
            if (mListener != null) {
                Map<String, Object> extraMap = new HashMap<>();
                extraMap.put("error", "Context is null.");
                mListener.onOpenFloatingWindowResult(2, extraMap);
            }
            return;
        }

        // 检查是否已经有权限
        if (!Settings.canDrawOverlays(context)) {
            // 没有权限，启动AssistantActivity来处理权限请求
            try {
                Intent intent = new Intent(context, AssistantActivity.class);

                // 如果传入的不是Activity的Context，需要添加FLAG_ACTIVITY_NEW_TASK
                if (!(context instanceof Activity)) {
                    // Starting an activity from a non-activity context such as the application
                    // context needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                logger.error("[PIP][%s] Could not open overlay settings: %s", TAG, e.getMessage());
                if (mListener != null) {
                    Map<String, Object> extraMap = new HashMap<>();
                    extraMap.put("error", "Could not open overlay settings: " + e.getMessage());
                    // A failure to launch the permission screen is reported as result 1, with the
                    // exception message under "error".
                    mListener.onOpenFloatingWindowResult(1, extraMap);
                }
            }
        } else {
            // 已经有权限，直接返回已授权状态
            if (mListener != null) {
                logger.info("[PIP][%s] Overlay permission already granted.", TAG);
                // When permission is already held, result 4 is sent at once, but only when a
                // listener is set; the info line is logged inside that same check.
                mListener.onOpenFloatingWindowResult(4, null);
            }
        }
    }

    @Override
    public Config getConfig() {
        return mConfig;
    }

    /**
     * Changes only the aspect ratio: mConfig is edited in place and the one-argument
     * updateWindowConfig is used, so the position is not sent to the service.
     */
    public boolean updateConfig(float aspectRatio) {
        if (aspectRatio <= 0) {
            logger.error("[PIP][%s] updateConfig: Invalid aspect ratio: %f", TAG, aspectRatio);
            return false;
        }

        // Both checks are needed: isRunning turns true before the service has called setService,
        // and in that gap mService is still null.
        if (!isRunning || mService == null) {
            logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
            return false;
        }

        try {
            // 更新配置
            if (mConfig != null) {
                mConfig.aspectRatio = aspectRatio;
            }

            // 通知Service更新
            mService.updateWindowConfig(aspectRatio);

            logger.debug("[PIP][%s] Aspect ratio updated successfully: aspectRatio=%f", TAG, aspectRatio);
            return true;
        } catch (Exception e) {
            logger.error("[PIP][%s] Error updating aspect ratio: %s", TAG, e.getMessage());
            return false;
        }
    }

    /**
     * 更新画中画小窗的配置
     *
     * @param config 新的配置参数
     * @return 更新是否成功
     */
    @Override
    public boolean updateConfig(Config config) {
        // Unlike the float overload, this one replaces mConfig with the caller's object and sends
        // the ratio together with x and y.
        if (config == null || config.aspectRatio <= 0) {
            logger.error("[PIP][%s] updateConfig: Invalid config parameters", TAG);
            return false;
        }

        if (!isRunning || mService == null) {
            logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
            return false;
        }

        // mConfig is replaced before the service call, so if updateWindowConfig throws, false is
        // returned while mConfig already holds the new config.
        try {
            // 更新配置
            this.mConfig = config;

            // 通知Service更新
            mService.updateWindowConfig(config.aspectRatio, config.x, config.y);

            logger.debug("[PIP][%s] Config updated successfully: aspectRatio=%f, x=%d, y=%d", TAG, config.aspectRatio, config.x, config.y);
            return true;
        } catch (Exception e) {
            logger.error("[PIP][%s] Error updating config: %s", TAG, e.getMessage());
            return false;
        }
    }

    /**
     * 更新画中画小窗的配置
     *
     * @param aspectRatio 新的宽高比
     * @param x           新的X坐标
     * @param y           新的Y坐标
     * @return 更新是否成功
     */
    public boolean updateConfig(float aspectRatio, int x, int y) {
        // Fields other than these three keep their values in mConfig, or Config's defaults
        // without one.
        Config config = mConfig == null ? new Config()
                : new Config(aspectRatio, x, y, mConfig.viewType, mConfig.startSmall, mConfig.rememberState);
        // These assignments matter in the new Config() branch, where the three values would
        // otherwise stay at Config's defaults.
        config.aspectRatio = aspectRatio;
        config.x = x;
        config.y = y;

        return updateConfig(config);
    }

    /**
     * 检查配置是否发生变化
     *
     * @param newConfig 新的配置
     * @return 如果配置发生变化返回true，否则返回false
     */
    private boolean hasConfigChanged(Config newConfig) {
        // A missing config on either side counts as a change, so openFloatingWindow then tries
        // updateConfig, which rejects a null config.
        if (mConfig == null || newConfig == null) {
            return true; // 如果任一配置为空，认为配置已改变
        }

        // 比较宽高比
        if (Math.abs(mConfig.aspectRatio - newConfig.aspectRatio) > 0.001f) {
            // Ratios are compared with a tolerance of 0.001: 1.7777 against 1.7778 counts as
            // unchanged, while 1.777 against 1.779 counts as changed.
            return true;
        }

        // 比较位置
        if (mConfig.x != newConfig.x || mConfig.y != newConfig.y) {
            return true;
        }

        // 比较显示类型
        if (mConfig.viewType != newConfig.viewType) {
            return true;
        }

        // 比较启动时是否缩小
        if (mConfig.startSmall != newConfig.startSmall) {
            return true;
        }

        // 比较状态记忆功能
        if (mConfig.rememberState != newConfig.rememberState) {
            return true;
        }

        // 如果所有比较都通过，认为配置未改变
        return false;
    }

    /**
     * 获取额外数据
     */
    @Override
    public Map<String, Object> getExtraData() {
        return mExtraDataMap;
    }

    /**
     * 检查画中画小窗是否已打开
     *
     * @return true表示画中画小窗已打开，false表示未打开
     */
    @Override
    public boolean isOpen() {
        // Reflects the flag set when the start is requested, not whether the service has reported
        // that it started.
        return isRunning;
    }

    /**
     * 通知监听器小窗View已更新
     */
    void setWindowView(View view) {
        // Called with the window's view so the listener can attach its content; with no listener
        // set, the view is dropped.
        if (mListener != null) {
            logger.debug("[PIP][%s] setWindowView", TAG);
            mListener.onWindowViewUpdate(view);
        }
    }

    /**
     * 获取当前画中画小窗中的SurfaceView实例
     * 
     * @return 当前SurfaceView，如果不存在或不是SurfaceView则返回null
     * @deprecated 请使用 {@link #getCurrentView()} 方法，避免类型转换异常
     */
    @Deprecated
    public SurfaceView getCurrentSurfaceView() {
        FloatingWindowService service = getService();
        if (service != null) {
            View currentView = service.getCurrentView();
            // Returns null when the current view is of any other type, so callers get no
            // ClassCastException.
            if (currentView instanceof SurfaceView) {
                return (SurfaceView) currentView;
            }
        }
        return null;
    }

    /**
     * 获取当前画中画小窗中的View实例
     * 
     * @return 当前View，如果不存在则返回null
     */
    public View getCurrentView() {
        FloatingWindowService service = getService();
        if (service != null) {
            return service.getCurrentView();
        }
        return null;
    }

    /**
     * 手动触发surface连接
     */
    void triggerSurfaceConnection() {
        // Sends the service's current view to onWindowViewUpdate again; nothing happens while no
        // service is registered or no listener is set.
        View currentView = getCurrentView();
        if (currentView != null && mListener != null) {
            logger.debug("[PIP][%s] Manually triggering surface connection", TAG);
            mListener.onWindowViewUpdate(currentView);
        }
    }

    /**
     * 自定义按钮被点击时通知监听器
     */
    void triggerCustomBtnClickEvent(Context context, String id, Map<String, Object> customTag) {
        if (mListener != null) {
            mListener.onCustomBtnClick(context, id, customTag);
        }
    }

    /**
     * 点击悬浮窗关闭按钮
     */
    void onClickFloatingWindowCloseBtn(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindowCloseBtn(context);
        }
    }

    /**
     * 点击悬浮窗还原按钮
     */
    void onClickFloatingWindowRestoreBtn(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindowRestoreBtn(context);
        }
    }

    /**
     * 点击悬浮窗主体
     */
    void onClickFloatingWindow(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindow(context);
        }
    }

    /**
     * 悬浮窗大小缩放时通知监听器
     */
    void onFloatingWindowScale(Context context, boolean isScaleUp, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        if (mListener != null) {
            mListener.onFloatingWindowScale(context, isScaleUp, oldWidth, oldHeight, newWidth, newHeight);
        }
    }

    /**
     * 小窗打开时通知监听器
     */
    void onStartService() {
        // Sends the success result 0 that openFloatingWindow did not send when it started the
        // service, together with the extra data stored then.
        if (mListener != null) {
            mListener.onOpenFloatingWindowResult(0, mExtraDataMap);
        }
    }

    /**
     * 小窗关闭时通知监听器并清理状态
     */
    void onStopService() {
        // The listener gets the extra data before it is cleared; after this, isOpen is false and
        // all service-dependent calls do nothing.
        if (mListener != null) {
            mListener.onCloseFloatingWindow(mExtraDataMap);
        }

        // 清理资源
        mConfig = null;
        mExtraDataMap = null;
        isRunning = false;
        mService = null;
    }

    /**
     * 更新播放状态到悬浮窗
     * 
     * @param isPlaying true表示正在播放，false表示暂停
     */
    public void updatePlaybackState(boolean isPlaying) {
        // Like updateProgress below, this does nothing while no service is registered.
        FloatingWindowService service = getService();
        if (service != null) {
            service.updatePlaybackState(isPlaying);
        }
    }

    /**
     * 更新播放进度到悬浮窗
     * 
     * @param progress 当前播放进度
     * @param duration 总时长
     */
    public void updateProgress(int progress, int duration) {
        FloatingWindowService service = getService();
        if (service != null) {
            service.updateProgress(progress, duration);
        }
    }

    private FloatingWindowService getService() {
        return mService;
    }

    /**
     * Set by the service to itself; updates, view lookups and saveWindowState depend on this
     * reference.
     */
    void setService(FloatingWindowService service) {
        this.mService = service;
    }

    /**
     * 保存窗口状态到SharedPreferences
     *
     * @param context 应用上下文
     */
    private void saveWindowState(Context context) {
        if (mService == null) {
            return;
        }

        // 获取窗口状态参数
        int[] params = mService.getWindowState();
        // The service returns six ints; a null or shorter array means no state is saved.
        if (params == null || params.length < 6) {
            return;
        }

        // 解析窗口状态参数
        int x = params[0];
        int y = params[1];
        int width = params[2];
        int height = params[3];
        // The aspect ratio arrives as the raw bits of a float packed into an int, so it is decoded
        // with intBitsToFloat rather than cast.
        float aspectRatio = Float.intBitsToFloat(params[4]);
        // A startSmall value of 1 means true; any other value means false.
        boolean startSmall = params[5] == 1;

        // 保存到SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_SAVED_X, x);
        editor.putInt(KEY_SAVED_Y, y);
        editor.putInt(KEY_SAVED_WIDTH, width);
        editor.putInt(KEY_SAVED_HEIGHT, height);
        editor.putFloat(KEY_SAVED_ASPECT_RATIO, aspectRatio);
        editor.putBoolean(KEY_SAVED_START_SMALL, startSmall);
        // apply writes asynchronously, so the method returns before the preferences reach disk.
        editor.apply();

        logger.debug("[PIP][%s] Saved window state: x=%d, y=%d, width=%d, height=%d, aspectRatio=%f, startSmall=%b", TAG, x, y, width, height, aspectRatio, startSmall);
    }

    /**
     * 从SharedPreferences恢复窗口状态
     *
     * @param context 应用上下文
     * @param config  配置对象，用于应用恢复的状态
     */
    private void restoreWindowState(Context context, Config config) {
        // Missing keys come back as -1, or false for startSmall, which the check below treats as
        // no saved state; x or y of 0 counts as saved, while width, height and ratio must be
        // positive.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 检查是否有保存的状态
        int savedX = prefs.getInt(KEY_SAVED_X, -1);
        int savedY = prefs.getInt(KEY_SAVED_Y, -1);
        int savedWidth = prefs.getInt(KEY_SAVED_WIDTH, -1);
        int savedHeight = prefs.getInt(KEY_SAVED_HEIGHT, -1);
        float savedAspectRatio = prefs.getFloat(KEY_SAVED_ASPECT_RATIO, -1);
        boolean savedStartSmall = prefs.getBoolean(KEY_SAVED_START_SMALL, false);

        // 如果没有保存的状态，返回
        if (savedX < 0 || savedY < 0 || savedWidth <= 0 || savedHeight <= 0 || savedAspectRatio <= 0) {
            logger.debug("[PIP][%s] No saved window state found, using config values", TAG);
            return;
        }

        logger.debug("[PIP][%s] Restoring window state: x=%d, y=%d, width=%d, height=%d, aspectRatio=%f, startSmall=%b", TAG, savedX, savedY, savedWidth, savedHeight, savedAspectRatio, savedStartSmall);

        // 应用恢复的状态到配置对象
        config.x = savedX;
        // Only x, y and startSmall are applied to the config; the saved width and height are used
        // only in the validity check and the log line.
        config.y = savedY;
        config.startSmall = savedStartSmall;
        
        // The two branches differ only in what they log; both apply the same fields, so a saved
        // position is restored even when the saved ratio differs from the new one.
        if (Math.abs(savedAspectRatio - config.aspectRatio) > 0.001f) {
            logger.debug("[PIP][%s] Aspect ratio changed from %f to %f, restoring position and startSmall", TAG, savedAspectRatio, config.aspectRatio);
        } else {
            logger.debug("[PIP][%s] Restoring position, size, and startSmall: x=%d, y=%d, startSmall=%b", TAG, savedX, savedY, savedStartSmall);
        }
    }
    
    /**
     * 检查当前设备是否支持画中画功能
     */
    public static boolean isPictureInPictureSupported() {
        // Returns true on every device without checking anything.
        return true;
    }
}
