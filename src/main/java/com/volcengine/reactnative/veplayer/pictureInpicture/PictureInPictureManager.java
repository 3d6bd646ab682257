/*
 * Runs picture-in-picture for one video engine in one of two modes: an in-app floating window
 * driven by the shared FloatingWindowHelper, or Android system PiP entered on the host Activity.
 * Callers first hand over the engine, context and render view through setupPlayer, pick the mode,
 * and can attach a PlayerMultiObserver so playback, size and progress events keep the floating
 * window and the Activity's PiP params current. In system mode a consumer registered on a
 * ComponentActivity watches enter and exit transitions, switches the VeplayerView PiP layout,
 * rebinds the render surface and schedules a debounced layout-restored callback. In floating mode
 * the helper's event listener moves the engine onto the window's TextureView or SurfaceView, and
 * back to the original view when the window closes. Shared flags for mode, auto-enter, surface
 * switching and layout state tie these paths together, and most view work is run on or posted to
 * the main looper.
 */
package com.volcengine.reactnative.veplayer.pictureInpicture;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.core.util.Consumer;

import com.facebook.react.bridge.ReactContext;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.VideoEngineCallback;
import com.volcengine.VolcApiEngine.pip.FloatingWindowHelper;
import com.volcengine.VolcApiEngine.pip.IFloatingWindowHelper;
import com.volcengine.VolcApiEngine.pip.SystemPictureInPictureHelper;
import com.volcengine.reactnative.veplayer.VePlayerHelper;
import com.volcengine.reactnative.veplayer.VeplayerView;
import com.volcengine.reactnative.veplayer.events.PlayerMultiObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 悬浮窗管理器
 * 管理应用内悬浮窗功能的开启、关闭和状态
 * 提供完整的画中画生命周期管理，包括悬浮窗、Surface切换和按钮操作
 */
public class PictureInPictureManager {
    private static final String TAG = "PipManager";

    // Layout restored debounce delay (milliseconds)
    private static final long PIP_LAYOUT_DEBOUNCE_MS = 100L;
    // Layout restored fallback timeout (milliseconds)
    private static final long PIP_LAYOUT_RESTORED_TIMEOUT_MS = 2000L;

    // Statically tracked Activity, used as the last fallback when resolving the current Activity
    private static volatile Activity sCurrentActivity = null;

    /**
     * Set current Activity
     */
    public static void setCurrentActivity(Activity activity) {
        // The field is volatile, so the latest value is visible on other threads without locking;
        // getCurrentActivity reads it only after the container view and the ReactContext have
        // produced no Activity.
        sCurrentActivity = activity;
    }


    /**
     * Second source tried by getCurrentActivity. It stays null until setReactContext is called,
     * and until then resolution goes straight from the container view to the static Activity.
     */
    private ReactContext mReactContext;

    /**
     * Set ReactContext for getting Activity
     */
    public void setReactContext(ReactContext context) {
        mReactContext = context;
    }

    /**
     * Get the statically tracked Activity
     */
    private static Activity getCurrentActivityStatic() {
        return sCurrentActivity;
    }

    /**
     * 悬浮窗事件监听器
     */
    public interface Listener {
        /**
         * Every callback has an empty default body, so an implementation overrides only the events
         * it needs.
         */
        default void onClickPictureInPicture() {
            
        }
        
        /**
         * Raised by the floating window's restore button, and also on any system PiP exit
         * transition, where the context passed is the Activity captured when the mode-changed
         * consumer was registered.
         */
        default void onClickPictureInPictureRestoreBtn(Context context) {
            
        }
        
        /**
         * Raised when the floating window's close button is clicked; the manager then pauses the
         * player itself.
         */
        default void onClickPictureInPictureCloseBtn(Context context) {
            
        }

        /**
         * For a system entry started through startSystemPictureInPicture this comes from that
         * method; for other entries, such as auto-enter, the mode-changed consumer sends it. In
         * floating mode it follows an open result of code 0.
         */
        default void onStartPictureInPicture() {
            
        }
        
        /**
         * Raised on a system PiP exit transition, by stopPictureInPicture in system mode, and when
         * the floating window reports it has closed.
         */
        default void onStopPictureInPicture() {
            
        }

        /**
         * Receives any nonzero open result except 4, together with the helper's result map.
         */
        default void onError(int code, Map<String, Object> extra) {
            
        }

        /**
         * Called after system PiP exit once the layout has settled (debounced on global layout).
         */
        default void onPictureInPictureLayoutRestored() {
            
        }
    }

    private static final int ERR_NO = 0;
    private static final int ERR_RETRY = 1;

    // 内部状态
    private final FloatingWindowHelper mFloatingWindowHelper;
    /**
     * Engine whose output is moved between the original view and the PiP target. Null until
     * setupPlayer or setupPlayerWithoutView; most start paths return false while it is null.
     */
    private TTVideoEngine mPlayer;
    /**
     * Context used for the overlay permission check and to open and close the floating window.
     */
    private Context mContext;
    /**
     * Original render view that the engine is rebound to when system PiP ends or the floating
     * window closes. After a setupPlayer call with a matching view, at most one of this and
     * mTextureView is non-null.
     */
    private SurfaceView mSurfaceView;
    /**
     * Original TextureView; the deferred restore in retryRestoreTextureViewSurface reads it and
     * does nothing while it is null.
     */
    private TextureView mTextureView;
    /**
     * String supplied by the caller; "SurfaceView" or "TextureView" selects which restore path
     * runs after PiP, and other values select none.
     */
    private String mViewKind;
    /**
     * View given to setupPlayer. It is the first place an Activity is looked up, the size source
     * when syncing with the player view, the source rect hint for system PiP and the anchor for
     * the layout-restored callback.
     */
    private View mContainerView;
    private Listener mListener;
    /**
     * Kept so it can be removed from the previous Activity when a different one is registered. The
     * raw Consumer type lets isInPictureInPictureMode accept whatever object the Activity passes.
     */
    private Consumer mPipModeChangedConsumer;
    /**
     * Activity that currently holds mPipModeChangedConsumer; compared by identity to avoid
     * registering twice.
     */
    private Activity mPipListenerActivity;
    /**
     * Set when a new floating window is opened and cleared once the engine is bound to the
     * window's surface, on a failed open, on close and on stop. onWindowViewUpdate rebinds only
     * while it is set.
     */
    private boolean mSwitchingToPip = false;
    /**
     * Marks a floating window as requested or shown. It lets startPictureInPicture proceed with a
     * player that is not playing when the window is already up, and is cleared by a failed open
     * and by stopPictureInPicture.
     */
    private boolean isInPip = false;
    /**
     * Default floating config of 16:9 at position 0,0; setupConfig replaces it, keeping the given
     * x and y but passing false as the fifth argument.
     */
    private IFloatingWindowHelper.Config mConfig = new IFloatingWindowHelper.Config(16f/9f, 0, 0, 1, true, true);

    /**
     * Observer shared with other code; the manager registers its callback under the key
     * "pip_manager" and removes only that key.
     */
    private PlayerMultiObserver mPlayerObserver;
    /**
     * When true and a container view exists, the PiP aspect ratio comes from the container's
     * laid-out size instead of the video's size.
     */
    private boolean mSyncPlayerViewConfig = false;

    // Picture in Picture type: "floating" or "system"
    private String mPictureInPictureType = "floating";
    // Auto-enter PiP when backgrounding (Android 12+)
    private boolean mAutoEnterEnabled = false;
    // Temporarily disabled auto-enter when paused
    private boolean mTempAutoEnterDisabled = false;
    /**
     * Set when updatePictureInPictureParams found no Activity. setupPlayer and
     * ensurePictureInPictureModeChangedListener retry the update while it is set, and the update
     * clears it once an Activity is found.
     */
    private boolean mNeedsPipParamsUpdate = false;
    // Tracks last-known PiP state to detect enter/exit transitions
    private boolean mWasInPictureInPicture = false;
    // True when layout was pre-applied before entering system PiP
    private boolean mPipLayoutAppliedBeforeEnter = false;
    /**
     * Holds the last value passed to applySystemPipFullscreenLayout while in system mode;
     * stopPictureInPicture and setPictureInPictureType undo the layout only while it is true.
     */
    private boolean mSystemPipLayoutActive = false;
    /**
     * Cleared together with mPipSavedLayouts whenever the system PiP layout is undone.
     */
    private final List<ViewVisibilitySnap> mPipSavedVisibilities = new ArrayList<>();
    /**
     * Filled by saveLayoutSnapshot with detached copies of LayoutParams, so later changes to the
     * live params do not alter the saved values.
     */
    private final List<ViewLayoutSnap> mPipSavedLayouts = new ArrayList<>();
    /**
     * Filled by saveAndRaiseElevation and emptied by restorePipZOrder, which walks it from the
     * end.
     */
    private final List<ViewZSnap> mPipSavedZ = new ArrayList<>();

    // 单例模式
    private static volatile PictureInPictureManager sInstance;

    // 私有构造函数
    private PictureInPictureManager() {
        // The helper is a shared singleton; setupPlayer calls setupFloatingWindowListener again
        // once a render view is known.
        mFloatingWindowHelper = FloatingWindowHelper.getInstance();
        setupFloatingWindowListener();
    }

    /**
     * Lazy singleton; the synchronized method keeps two threads from creating separate managers,
     * and the volatile field publishes the instance.
     */
    public static synchronized PictureInPictureManager getInstance() {
        if (sInstance == null) {
            sInstance = new PictureInPictureManager();
        }
        return sInstance;
    }

    /**
     * Setup player and view with UI
     */
    public void setupPlayer(TTVideoEngine player, Context context, String viewKind, View view) {
        // These four fields are stored before the view is checked, so the engine and context are
        // used even when the view is null or of the wrong type.
        mPlayer = player;
        mContext = context;
        mViewKind = viewKind;
        mContainerView = view;

        // Defensive check: view is required
        if (view == null) {
            // With a null view the render view fields keep whatever values an earlier call left in
            // them.
            Log.w(TAG, "setupPlayer: view is null, will retry when view is available");
        } else if ("SurfaceView".equals(viewKind) && view instanceof SurfaceView) {
            // For example viewKind "SurfaceView" with a SurfaceView sets this field and clears
            // mTextureView, so that only the SurfaceView restore path can run later.
            mSurfaceView = (SurfaceView) view;
            mTextureView = null;
        } else if ("TextureView".equals(viewKind) && view instanceof TextureView) {
            mTextureView = (TextureView) view;
            mSurfaceView = null;
        } else {
            // A type mismatch also leaves the earlier render view fields untouched; only the
            // container view has been replaced.
            Log.w(TAG, "setupPlayer: invalid view type " + view.getClass().getSimpleName() + ", expected " + viewKind);
        }

        // Register listeners only once a render view is known
        if (mSurfaceView != null || mTextureView != null) {
            // Reinstalls the helper's event listener and registers the PiP mode consumer; the
            // registration quietly does nothing when no Activity is found or the Activity is not a
            // ComponentActivity.
            setupFloatingWindowListener();
            ensurePictureInPictureModeChangedListener(getCurrentActivity());
        }

        // Registration may already have retried and cleared the deferred update; this catches the
        // case where it returned early without doing so.
        if (mNeedsPipParamsUpdate) {
            updatePictureInPictureParams();
        }
    }

    /**
     * Overload of setupPlayer when no View is provided
     */
    public void setupPlayerWithoutView(TTVideoEngine player, Context context, String viewKind) {
        // With no view, the Activity comes from the ReactContext or the static field, no source
        // rect hint is set, syncing to the view size falls back to the video size, and closing a
        // floating window rebinds nothing.
        mPlayer = player;
        mContext = context;
        mViewKind = viewKind;
        mContainerView = null;
        mSurfaceView = null;
        mTextureView = null;
    }

    /**
     * Whether PiP window size should sync with player view dimensions
     */
    public void setSyncPlayerViewConfig(boolean syncPlayerViewConfig) {
        // Comparing before storing means repeated calls with the same value do not push params to
        // the Activity again.
        boolean changed = mSyncPlayerViewConfig != syncPlayerViewConfig;
        mSyncPlayerViewConfig = syncPlayerViewConfig;
        
        // Update PiP params immediately when configuration changes
        if (changed && "system".equals(mPictureInPictureType)) {
            updatePictureInPictureParams();
        }
    }

    /**
     * 设置Picture in Picture type: floating or system
     */
    public void setPictureInPictureType(String type) {
        // Unknown values, including null, become "floating", because equals on a string literal
        // returns false for null.
        if (!"system".equals(type) && !"floating".equals(type)) {
            Log.w(TAG, "setPictureInPictureType: invalid type '" + type + "', using floating");
            type = "floating";
        }
        
        // Clean up system PiP state when switching to floating
        if (!"system".equals(type) && mSystemPipLayoutActive) {
            // On the main thread the undo and the type change run at once; from another thread
            // both are posted, and the type reads "system" until the posted task runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                applySystemPipFullscreenLayout(false);
                mPictureInPictureType = type;
            } else {
                final String finalType = type;
                new Handler(Looper.getMainLooper()).post(() -> {
                    applySystemPipFullscreenLayout(false);
                    mPictureInPictureType = finalType;
                });
            }
            // Auto-enter belongs to system mode, so leaving it clears the flag, on the activity
            // too.
            if (mAutoEnterEnabled) {
                // The flag is cleared before the update on purpose: with auto-enter still true and
                // a non-system type, updatePictureInPictureParams would return without touching
                // the Activity. With it false the params are pushed with auto-enter off.
                mAutoEnterEnabled = false;
                updatePictureInPictureParams();
            }
        } else {
            // No system layout to undo, so the type changes at once on the calling thread.
            mPictureInPictureType = type;

            // Same ordering as above: clearing the flag first lets the update through to switch
            // auto-enter off on the Activity.
            if (!"system".equals(type) && mAutoEnterEnabled) {
                mAutoEnterEnabled = false;
                updatePictureInPictureParams();
            }
        }
    }

    /**
     * Enable/disable automatic PiP when app goes to background (Android 12+)
     */
    public void setAutoEnterEnabled(boolean enabled) {
        // The value is stored in either mode but pushed to the Activity only in system mode; a
        // true value set in floating mode is cleared again when a floating window starts.
        mAutoEnterEnabled = enabled;
        if ("system".equals(mPictureInPictureType)) {
            updatePictureInPictureParams();
        }
    }
    
    /**
     * Update PictureInPictureParams; deferred if the activity is not yet available
     */
    private void updatePictureInPictureParams() {
        // Defensive check: only update in system mode (API 26+), or to turn auto-enter off after
        // leaving it
        if (!"system".equals(mPictureInPictureType) && mAutoEnterEnabled) {
            return;
        }
        
        // Defensive check: API version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        
        // Defensive check: activity availability
        Activity activity = getCurrentActivity();
        // Without an Activity the update is remembered and retried by setupPlayer or by listener
        // registration.
        if (activity == null) {
            Log.w(TAG, "updatePictureInPictureParams: activity is null, deferring");
            mNeedsPipParamsUpdate = true;
            return;
        }
        
        // Update mNeedsPipParamsUpdate to false: task will be completed (success or failure)
        mNeedsPipParamsUpdate = false;
        
        try {
            // Calculate params based on current state
            int width;
            int height;
            // Size source order: container view when syncing, then the engine's video size, then
            // 0x0. Example: a 1080x608 container gives 1080/608, about 1.776.
            if (mSyncPlayerViewConfig && mContainerView != null) {
                width = mContainerView.getWidth();
                height = mContainerView.getHeight();
            } else if (mPlayer != null) {
                width = mPlayer.getVideoWidth();
                height = mPlayer.getVideoHeight();
            } else {
                width = 0;
                height = 0;
            }

            float videoAspectRatio;
            // A zero or negative size on either side falls back to 16:9 instead of dividing by
            // zero.
            if (width > 0 && height > 0) {
                videoAspectRatio = (float) width / height;
            } else {
                videoAspectRatio = 16f / 9f;
            }
            
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            
            // Aspect ratio expressed in hundredths, numerator at least 1
            int aspectNum = Math.round(videoAspectRatio * 100f);
            if (aspectNum < 1) aspectNum = 1;
            builder.setAspectRatio(new Rational(aspectNum, 100));
            
            // Set source rect hint with validation
            if (mContainerView != null && mContainerView.getWidth() > 0 && mContainerView.getHeight() > 0) {
                Rect sourceRectHint = calculateSourceRectHint(mContainerView);
                if (sourceRectHint != null && sourceRectHint.width() > 0 && sourceRectHint.height() > 0) {
                    builder.setSourceRectHint(sourceRectHint);
                } else {
                    Log.w(TAG, "updatePictureInPictureParams: sourceRectHint is invalid, skipping");
                }
            }
            
            // Auto-enter enabled (Android 12+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Auto-enter exists from API 31; while the player is not playing,
                // mTempAutoEnterDisabled turns it off without losing the caller's setting.
                boolean autoEnter = mAutoEnterEnabled && !mTempAutoEnterDisabled;
                builder.setAutoEnterEnabled(autoEnter);
            }
            
            // The params are stored on the Activity and apply to the next PiP entry, whether
            // requested explicitly or by auto-enter.
            activity.setPictureInPictureParams(builder.build());
        } catch (Exception e) {
            Log.w(TAG, "updatePictureInPictureParams: failed", e);
        }
    }
    
    /**
     * Calculate source rect hint as the view's full bounds in screen coordinates
     */
    private Rect calculateSourceRectHint(View view) {
        // An empty rect is returned for null; the caller only passes a non-null view and rejects
        // rects without width or height.
        if (view == null) {
            return new Rect(0, 0, 0, 0);
        }
        
        Rect rect = new Rect();
        
        // Both branches build the same rect from the on-screen position and the full view size, so
        // the hint is the whole view, not its clipped visible part. Example: location (0,200) and
        // size 1080x608 give Rect(0,200,1080,808).
        boolean isVisible = view.getGlobalVisibleRect(rect);
        
        if (isVisible && !rect.isEmpty()) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            
            // Use the view's full bounds on screen
            rect.set(location[0], location[1], 
                    location[0] + view.getWidth(), 
                    location[1] + view.getHeight());
            
            return rect;
        } else {
            // View not visible: return view bounds on screen
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            
            rect.set(location[0], location[1], 
                    location[0] + view.getWidth(), 
                    location[1] + view.getHeight());
            
            return rect;
        }
    }

    /**
     * 设置悬浮窗配置参数
     * @param aspectRatio 悬浮窗宽高比（例如：16/9）
     * @param x 悬浮窗初始X位置
     * @param y 悬浮窗初始Y位置
     */
    public void setupConfig(float aspectRatio, int x, int y) {
        // The fifth argument is false here, while the default config passes true; the fourth and
        // sixth keep the default values 1 and true.
        mConfig = new IFloatingWindowHelper.Config(aspectRatio, x, y, 1, false, true);
    }

    /**
     * Check if PiP is supported for a specific type
     * @param type "floating" or "system"; null, empty or invalid values fall back to "floating"
     */
    public boolean isPictureInPictureSupportedForType(String type) {
        // Example: null, "" or "pip" all check floating support; only the exact string "system"
        // checks system support.
        String validType;
        if (type == null || type.isEmpty()) {
            validType = "floating";
        } else if ("system".equals(type) || "floating".equals(type)) {
            validType = type;
        } else {
            // Invalid type, default to floating
            validType = "floating";
        }
        
        if ("system".equals(validType)) {
            return SystemPictureInPictureHelper.isSupported();
        } else {
            return FloatingWindowHelper.isPictureInPictureSupported();
        }
    }

    /**
     * Check if PiP is supported (checks the floating window type)
     */
    public boolean isPictureInPictureSupported() {
        // Null falls back to floating, so this always reports floating window support regardless
        // of the current mode.
        return isPictureInPictureSupportedForType(null);
    }

    /**
     * Check if system Picture-in-Picture is supported (API 26+)
     */
    public boolean isSystemPictureInPictureSupported() {
        return SystemPictureInPictureHelper.isSupported();
    }

    /**
     * Dispatches on the stored mode; the floating branch recomputes the aspect ratio into mConfig
     * before opening.
     */
    public boolean startPictureInPicture() {
        if ("system".equals(mPictureInPictureType)) {
            return startSystemPictureInPicture();
        } else {
            // When manually starting floating window, disable auto-enter if it was enabled
            if (mAutoEnterEnabled) {
                // Cleared before the update so the guard in updatePictureInPictureParams lets the
                // call through and the Activity stops auto-entering.
                mAutoEnterEnabled = false;
                updatePictureInPictureParams();
            }
            // Refreshes mConfig from the current video or view size, keeping its x and y.
            setFloatingWindowSize();
            return startPictureInPicture(mConfig);
        }
    }

    /**
     * Start system picture-in-picture on the main thread, waiting up to 8 seconds for the result
     */
    private boolean startSystemPictureInPicture() {
        // On the main thread the work runs directly; posting and then waiting here would block the
        // thread that has to run the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return startSystemPictureInPictureOnUiThread();
        }

        // One-element array because the lambda cannot assign a local variable; it stays false if
        // the posted work throws.
        boolean[] result = new boolean[1];
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                result[0] = startSystemPictureInPictureOnUiThread();
            } finally {
                // Counting down in finally releases the waiting thread even when the work throws.
                latch.countDown();
            }
        });
        try {
            // After 8 seconds the caller gets false, but the posted work stays queued and can
            // still enter PiP later.
            boolean completed = latch.await(8, TimeUnit.SECONDS);
            if (completed) {
                return result[0];
            } else {
                Log.e(TAG, "startSystemPictureInPicture: timed out waiting for main thread");
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers up the stack can still
            // see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean startSystemPictureInPictureOnUiThread() {
        // These checks run before any layout change, so failing here leaves the views untouched.
        if (mPlayer == null) {
            Log.e(TAG, "startSystemPictureInPicture: player is null");
            return false;
        }

        if (!SystemPictureInPictureHelper.isSupported()) {
            Log.e(TAG, "startSystemPictureInPicture: requires API 26+");
            return false;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "startSystemPictureInPicture: activity is null");
            return false;
        }

        // Registers the mode consumer first so that the later exit from PiP is observed and the
        // layout undone.
        ensurePictureInPictureModeChangedListener(activity);

        // Pre-apply PiP layout before entering
        applySystemPipFullscreenLayout(true);
        mPipLayoutAppliedBeforeEnter = true;
        // Guard: only enter PiP if the player is playing (state 1)
        try {
            // The playing check comes after the pre-applied layout, so each failure branch clears
            // the flag and undoes the layout before returning false.
            int state = mPlayer.getPlaybackState();
            if (state != TTVideoEngine.PLAYBACK_STATE_PLAYING) {
                Log.w(TAG, "startSystemPictureInPicture: player not playing (state=" + state + "), aborting");
                // Revert pre-applied layout since we won't enter PiP
                mPipLayoutAppliedBeforeEnter = false;
                applySystemPipFullscreenLayout(false);
                return false;
            }
        } catch (Throwable e) {
            Log.w(TAG, "startSystemPictureInPicture: failed to query playback state", e);
            // Revert pre-applied layout since we won't enter PiP
            mPipLayoutAppliedBeforeEnter = false;
            applySystemPipFullscreenLayout(false);
            return false;
        }

        int videoWidth;
        int videoHeight;
        // Same size source as updatePictureInPictureParams, except that without syncing the
        // engine's size is read directly.
        if (mSyncPlayerViewConfig && mContainerView != null) {
            videoWidth = mContainerView.getWidth();
            videoHeight = mContainerView.getHeight();
        } else {
            videoWidth = mPlayer.getVideoWidth();
            videoHeight = mPlayer.getVideoHeight();
        }
        float aspectRatio;
        if (videoWidth > 0 && videoHeight > 0) {
            aspectRatio = (float) videoWidth / videoHeight;
        } else {
            aspectRatio = 16f / 9f;
        }

        // On Android 12+, auto-enter also requires it not to be temporarily disabled.
        // On older Android, use the manager's own enabled flag.
        boolean autoEnter;
        // Below API 31 the temporary flag is not consulted; it is only ever set on API 31 and
        // above anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            autoEnter = mAutoEnterEnabled && !mTempAutoEnterDisabled;
        } else {
            autoEnter = mAutoEnterEnabled;
        }

        logD("startSystemPictureInPicture: aspectRatio=" + aspectRatio);
        // On success the listener gets onStartPictureInPicture here. The mode-changed consumer
        // does not send it again for this entry.
        boolean result = SystemPictureInPictureHelper.enterPictureInPicture(activity, aspectRatio, autoEnter);
        // Success is reported here; the consumer sees mPipLayoutAppliedBeforeEnter on the entering
        // event and does not send it again.
        if (result) {
            if (mListener != null) {
                mListener.onStartPictureInPicture();
            }
        } else {
            Log.e(TAG, "startSystemPictureInPicture: enterPictureInPictureMode failed");
            // Enter failed but layout was pre-applied — must clean up.
            mPipLayoutAppliedBeforeEnter = false;
            // Undoes the pre-applied layout; the flag is cleared first so a later entering event
            // from the Activity applies the layout itself.
            applySystemPipFullscreenLayout(false);
        }

        return result;
    }

    /**
     * Get current Activity, with fallback mechanisms to handle React Native context issues
     * @return Activity or null if none found
     */
    private Activity getCurrentActivity() {
        // Priority 1: Get from container View's context
        if (mContainerView != null) {
            // The container view's context chain is tried first, so the Activity that actually
            // hosts the player wins over any other.
            Activity activity = getActivityFromView(mContainerView);
            if (activity != null) {
                return activity;
            }
        }
        
        // Priority 2: Try to get from ReactContext if available
        if (mReactContext != null) {
            // The ReactContext's current Activity is the second choice; it can be null while no
            // Activity is in the foreground.
            Activity currentActivity = mReactContext.getCurrentActivity();
            if (currentActivity != null) {
                return currentActivity;
            }
        }

        // The last fallback, which may itself be null.
        return sCurrentActivity;
    }

    /**
     * Try to extract Activity from View's context hierarchy
     */
    private static Activity getActivityFromView(View view) {
        if (view == null) {
            return null;
        }
        
        // A ReactContext's own current Activity is tried first; otherwise the ContextWrapper chain
        // is unwrapped until an Activity is met, and reaching a context that is not a wrapper
        // yields null.
        Context context = view.getContext();
        
        // Get Activity from ReactContext directly
        if (context instanceof ReactContext) {
            Activity currentActivity = ((ReactContext) context).getCurrentActivity();
            if (currentActivity != null) {
                return currentActivity;
            }
        }
        
        // Fallback: Manual ContextWrapper traversal
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Moves one level down the wrapper chain; an Application or other base context ends
            // the loop.
            context = ((ContextWrapper) context).getBaseContext();
        }
        
        return null;
    }

    /**
     * addOnPictureInPictureModeChangedListener requires ComponentActivity (AndroidX).
     */
    public void ensurePictureInPictureModeChangedListener(Activity hostActivity) {
        // A null argument falls back to the normal Activity lookup.
        if (hostActivity == null) {
            hostActivity = getCurrentActivity();
        }
        // The AndroidX listener API is defined on ComponentActivity, so plain Activities cannot be
        // watched and are skipped.
        if (hostActivity == null || !(hostActivity instanceof ComponentActivity)) {
            logD("ensurePictureInPictureModeChangedListener: activity unavailable or not ComponentActivity");
            return;
        }
        ComponentActivity ca = (ComponentActivity) hostActivity;
        // Registering again for the same Activity would add a second consumer; instead only a
        // deferred params update is retried.
        if (mPipListenerActivity == hostActivity && mPipModeChangedConsumer != null) {
            // Listener already registered for this activity — retry deferred param update if needed
            if (mNeedsPipParamsUpdate) {
                updatePictureInPictureParams();
            }
            return;
        }
        // Removes the consumer from the previous Activity so it stops reporting that Activity's
        // transitions.
        if (mPipListenerActivity instanceof ComponentActivity && mPipModeChangedConsumer != null) {
            ((ComponentActivity) mPipListenerActivity)
                    .removeOnPictureInPictureModeChangedListener(mPipModeChangedConsumer);
        }
        // Captured so that the exit callback can pass the Activity the consumer was registered on,
        // even after later registrations.
        final Activity capturedActivity = hostActivity;
        mPipModeChangedConsumer = info -> {
            // Events in floating mode are ignored and do not update mWasInPictureInPicture.
            if (!"system".equals(mPictureInPictureType)) {
                return;
            }
            boolean enteringPip = isInPictureInPictureMode(info);
            // Listener events fire only when the state differs from mWasInPictureInPicture; the
            // layout step further down runs for every event that gets past the mode check.
            if (enteringPip && !mWasInPictureInPicture) {
                logD("onPictureInPictureModeChanged: entering PiP");
                // An entry made by startSystemPictureInPicture has already been reported there.
                if (mListener != null && !mPipLayoutAppliedBeforeEnter) {
                    mListener.onStartPictureInPicture();
                }
            } else if (!enteringPip && mWasInPictureInPicture) {
                logD("onPictureInPictureModeChanged: exiting PiP");
                if (mListener != null) {
                    mListener.onStopPictureInPicture();
                    // Any exit transition is reported both as a stop and as a restore click, with
                    // the captured Activity as context.
                    mListener.onClickPictureInPictureRestoreBtn(capturedActivity);
                }
            }
            // Updated before the layout step so the next event compares against this one.
            mWasInPictureInPicture = enteringPip;

            // The first entering event after a pre-applied layout only consumes the flag, so the
            // layout is not applied twice.
            if (enteringPip && mPipLayoutAppliedBeforeEnter) {
                // Layout already pre-applied before enter(); skip re-apply
                mPipLayoutAppliedBeforeEnter = false;
            } else {
                // Applies the PiP layout on entry and undoes it on exit; an exit here also rebinds
                // a SurfaceView and schedules the layout-restored callback.
                applySystemPipFullscreenLayout(enteringPip);
            }
        };
        ca.addOnPictureInPictureModeChangedListener(mPipModeChangedConsumer);
        mPipListenerActivity = hostActivity;
        // Starting from the Activity's real state keeps an Activity that is already in PiP from
        // being reported as a fresh entry.
        mWasInPictureInPicture = ca.isInPictureInPictureMode();
        logD("ensurePictureInPictureModeChangedListener: registered for " + hostActivity.getClass().getSimpleName());

        // Retry deferred PictureInPictureParams update
        if (mNeedsPipParamsUpdate) {
            // A params update deferred for lack of an Activity can run now that one is known.
            updatePictureInPictureParams();
        }
    }

    /**
     * Reads the PiP state from the listener argument: either a Boolean, or an object
     * exposing isInPictureInPictureMode() (queried via reflection).
     */
    private static boolean isInPictureInPictureMode(Object info) {
        // Accepts a Boolean or any object with a public no-argument isInPictureInPictureMode(),
        // such as the AndroidX mode-changed info; null and any reflection failure count as not in
        // PiP.
        if (info instanceof Boolean) {
            return (Boolean) info;
        }
        if (info == null) {
            return false;
        }
        try {
            java.lang.reflect.Method method = info.getClass().getMethod("isInPictureInPictureMode");
            Object value = method.invoke(info);
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Check if target is view itself or contained within the subtree rooted at ancestor.
     */
    private static boolean isHostInSubtree(View ancestor, View target) {
        // Depth-first recursion with no depth limit; returns true as soon as the target is found
        // at any level.
        if (ancestor == target) return true;
        if (ancestor instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) ancestor;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (isHostInSubtree(group.getChildAt(i), target)) return true;
            }
        }
        return false;
    }

    /**
     * Save a copy of the view's current layout params for later restoration.
     */
    private void saveLayoutSnapshot(View view) {
        // Only views with a ViewGroup parent and non-null params are saved; otherwise nothing is
        // added.
        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        if (parent == null) return;
        ViewGroup.LayoutParams saved = view.getLayoutParams();
        if (saved == null) return;
        ViewGroup.LayoutParams copy;
        // The copy is built from the concrete type so it does not share the live object:
        // FrameLayout params keep gravity and margins, margin params keep margins, and anything
        // else keeps only width and height.
        if (saved instanceof FrameLayout.LayoutParams) {
            copy = new FrameLayout.LayoutParams(
                    (FrameLayout.LayoutParams) saved);
        } else if (saved instanceof ViewGroup.MarginLayoutParams) {
            copy = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) saved);
        } else {
            copy = new ViewGroup.LayoutParams(saved);
        }
        mPipSavedLayouts.add(new ViewLayoutSnap(view, copy));
    }

    /**
     * Restore a LayoutParams snapshot, mutating the view's existing LayoutParams in place.
     */
    private void restoreLayoutParamsFromSnapshot(View view, ViewGroup.LayoutParams snapshot) {
        // The live params object is changed in place rather than replaced, so the parent keeps its
        // own LayoutParams subclass and any fields the snapshot does not cover.
        if (view == null || snapshot == null) return;
        ViewGroup.LayoutParams live = view.getLayoutParams();
        if (live == null) {
            Log.w(TAG, "restoreLayoutParamsFromSnapshot: LayoutParams is null, skipping");
            return;
        }
        live.width = snapshot.width;
        live.height = snapshot.height;
        // Margins are copied only when both objects carry them, and gravity only when both are
        // FrameLayout params.
        if (live instanceof ViewGroup.MarginLayoutParams && snapshot instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams liveMlp = (ViewGroup.MarginLayoutParams) live;
            ViewGroup.MarginLayoutParams snapMlp = (ViewGroup.MarginLayoutParams) snapshot;
            liveMlp.leftMargin = snapMlp.leftMargin;
            liveMlp.topMargin = snapMlp.topMargin;
            liveMlp.rightMargin = snapMlp.rightMargin;
            liveMlp.bottomMargin = snapMlp.bottomMargin;
        }
        if (live instanceof FrameLayout.LayoutParams
                && snapshot instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) live).gravity =
                    ((FrameLayout.LayoutParams) snapshot).gravity;
        }
        // Setting the same params object again makes the view request a new layout pass.
        view.setLayoutParams(live);
    }

    /**
     * Save view's elevation/translationZ into mPipSavedZ and raise both.
     */
    private void saveAndRaiseElevation(View view) {
        // The original values are saved before raising, so restorePipZOrder can put them back.
        if (view == null) return;
        mPipSavedZ.add(new ViewZSnap(view, view.getElevation(), view.getTranslationZ()));
        // Math.max only raises, never lowers. Example at density 3: elevation becomes at least 96
        // px and translationZ at least 18 px.
        float density = view.getResources().getDisplayMetrics().density;
        view.setElevation(Math.max(view.getElevation(), 32f * density));
        view.setTranslationZ(Math.max(view.getTranslationZ(), 6f * density));
    }

    /** Restore saved elevation/translationZ values. */
    private void restorePipZOrder() {
        // Walking from the end means that if one view was saved more than once, its earliest
        // snapshot, holding the original values, is applied last.
        for (int i = mPipSavedZ.size() - 1; i >= 0; i--) {
            ViewZSnap snap = mPipSavedZ.get(i);
            snap.view.setElevation(snap.elevation);
            snap.view.setTranslationZ(snap.translationZ);
        }
        mPipSavedZ.clear();
    }

    /**
     * Bring the container view and its parent chain to front in ViewGroup
     * child order, up to android.R.id.content.
     */
    private void bringSystemPipBranchToFront(View hostView) {
        // The container is first moved to the front of its own parent; then the chain from
        // hostView upward is moved, stopping after the content view or at the first parent that is
        // not a ViewGroup. hostView must not be null.
        if (mContainerView != null) {
            ViewGroup containerParent = mContainerView.getParent() instanceof ViewGroup
                    ? (ViewGroup) mContainerView.getParent() : null;
            if (containerParent != null) {
                containerParent.bringChildToFront(mContainerView);
            }
        }
        View child = hostView;
        while (true) {
            ViewParent parent = child.getParent();
            if (!(parent instanceof ViewGroup)) break;
            ViewGroup parentGroup = (ViewGroup) parent;
            parentGroup.bringChildToFront(child);
            // The content view is the last parent that is reordered; views above it are left
            // alone.
            if (parentGroup.getId() == android.R.id.content) break;
            child = parentGroup;
        }
    }

    /**
     * Raise elevation of the container and of each view along the parent chain
     * below android.R.id.content.
     */
    private void raiseSystemPipBranchElevation(View hostView) {
        // The container may also lie on the hostView chain, in which case it is saved twice;
        // restorePipZOrder's reverse walk handles that.
        if (mContainerView != null) saveAndRaiseElevation(mContainerView);
        View child = hostView;
        while (true) {
            saveAndRaiseElevation(child);
            ViewParent parent = child.getParent();
            if (!(parent instanceof ViewGroup)) break;
            ViewGroup parentGroup = (ViewGroup) parent;
            // The break comes before the next save, so the content view itself is never raised.
            if (parentGroup.getId() == android.R.id.content) break;
            child = parentGroup;
        }
    }

    /**
     * Notify the VeplayerView on PiP enter/exit. Finds it via the anchor itself,
     * upward hierarchy search, downward search, and activity fallback.
     */
    private void notifyVeplayerViewPictureInPicture(View fallbackAnchor, boolean active) {
        // The VeplayerView is found from the container view, which is the anchor passed in by
        // applySystemPipFullscreenLayout.
        VeplayerView hostView = findVeplayerView(fallbackAnchor);
        if (hostView != null) {
            if (active) {
                // Entering PiP: for TextureView, restore the surface once the views are restored
                if (mViewKind != null && "TextureView".equals(mViewKind)) {
                    // For a TextureView the surface is restored only after the VeplayerView
                    // reports its views restored; the listener removes itself first so it runs
                    // once per entry.
                    hostView.setOnViewsRestoredListener(() -> {
                        hostView.setOnViewsRestoredListener(null);
                        scheduleTextureViewRestore();
                    });
                }
                hostView.enterPictureInPictureMode();
            } else {
                hostView.exitPictureInPictureMode();
            }
        } else {
            Log.w(TAG, "notifyVeplayerViewPictureInPicture: VeplayerView not found");

            // If no VeplayerView is found, only the exit path has a fallback: the root content is
            // cleaned up directly.
            if (!active) {
                restoreRootContentAfterMissingVeplayerView();
            }
        }
    }

    private void restoreRootContentAfterMissingVeplayerView() {
        // View changes must run on the main thread, so calls from other threads are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            restoreRootContentAfterMissingVeplayerViewOnUiThread();
        } else {
            new Handler(Looper.getMainLooper()).post(
                this::restoreRootContentAfterMissingVeplayerViewOnUiThread
            );
        }
    }

    private void restoreRootContentAfterMissingVeplayerViewOnUiThread() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "restoreRootContentAfterMissingVeplayerView: activity is null");
            return;
        }
        
        // A missing window or decor view ends the cleanup without changes.
        View decorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decorView == null) {
            Log.w(TAG, "restoreRootContentAfterMissingVeplayerView: decorView is null");
            return;
        }
        
        View rootContent = decorView.findViewById(android.R.id.content);
        if (!(rootContent instanceof ViewGroup)) {
            Log.w(TAG, "restoreRootContentAfterMissingVeplayerView: root content is unavailable");
            return;
        }
        
        ViewGroup root = (ViewGroup) rootContent;
        int childCount = root.getChildCount();
        int removedSurfaceCount = 0;
        int restoredChildCount = 0;
        int invalidatedChildCount = 0;
        
        // Walking from the last index keeps removals from shifting children not yet visited.
        // Example: removing index 3 of 5 leaves indices 0 to 2 unchanged for the next steps.
        for (int i = childCount - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child == null) {
                continue;
            }
            // Render views sitting directly under the content view are removed; other children are
            // made visible and laid out again.
            if (child instanceof SurfaceView || child instanceof TextureView) {
                root.removeView(child);
                removedSurfaceCount++;
                continue;
            }
            
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                restoredChildCount++;
            }
            child.requestLayout();
            child.invalidate();
            invalidatedChildCount++;
        }
        
        // Both the content view and the decor view are invalidated so the whole window redraws.
        root.requestLayout();
        root.invalidate();
        decorView.requestLayout();
        decorView.invalidate();
        
        // Logged at warning level; debug logging through logD does nothing.
        Log.w(TAG, "restoreRootContentAfterMissingVeplayerView: childCount=" + childCount
            + ", removedSurfaceCount=" + removedSurfaceCount
            + ", restoredVisibilityCount=" + restoredChildCount
            + ", invalidatedChildCount=" + invalidatedChildCount);
    }

    private VeplayerView findVeplayerView(View anchor) {
        // Search order: the anchor itself, its ancestors, its descendants, then the whole decor
        // view for render-view anchors.
        if (anchor == null) return null;
        
        // 1. Check anchor itself
        if (anchor instanceof VeplayerView) {
            return (VeplayerView) anchor;
        }
        
        // 2. Walk up parent hierarchy
        View view = anchor;
        ViewParent parentObj = view.getParent();
        int depth = 0;
        // Counts ancestors checked; the loop stops after the 21st ancestor without finding one.
        final int MAX_PARENT_DEPTH = 20;
        while (parentObj instanceof View) {
            View parent = (View) parentObj;
            if (parent instanceof VeplayerView) {
                return (VeplayerView) parent;
            }
            parentObj = parent.getParent();
            if (++depth > MAX_PARENT_DEPTH) {
                Log.w(TAG, "findVeplayerView: parent hierarchy too deep, aborting upward search");
                break;
            }
        }
        
        // 3. Search downward from anchor
        if (anchor instanceof ViewGroup) {
            // Depth-first search below the anchor; the first match in child order wins.
            VeplayerView found = findVeplayerViewInTree((ViewGroup) anchor, 0);
            if (found != null) return found;
        }
        
        // 4. Fallback: search from activity decorView (for TextureView/SurfaceView cases)
        if (anchor instanceof TextureView || anchor instanceof SurfaceView) {
            // The decor view search runs only for render-view anchors; a failing window lookup or
            // cast is caught and logged.
            try {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                    VeplayerView found = findVeplayerViewInTree(decorView, 0);
                    if (found != null) return found;
                }
            } catch (Exception e) {
                Log.w(TAG, "findVeplayerView: activity fallback search failed", e);
            }
        }
        
        Log.w(TAG, "findVeplayerView: VeplayerView not found");
        return null;
    }
    
    /**
     * Limits recursion in findVeplayerViewInTree; groups up to 30 levels below the start are
     * scanned.
     */
    private static final int MAX_VEPLAYER_SEARCH_DEPTH = 30;
    
    private static VeplayerView findVeplayerViewInTree(ViewGroup parent, int depth) {
        // A call at depth 31 returns at once, so deeper subtrees are not searched.
        if (depth > MAX_VEPLAYER_SEARCH_DEPTH) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof VeplayerView) {
                return (VeplayerView) child;
            }
            if (child instanceof ViewGroup) {
                VeplayerView found = findVeplayerViewInTree((ViewGroup) child, depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void applySystemPipFullscreenLayout(boolean enteringPip) {
        // Outside system mode this method does nothing, which is why setPictureInPictureType
        // undoes the layout before changing the type.
        if (!"system".equals(mPictureInPictureType)) {
            return;
        }
        
        // The VeplayerView is told first; the active flag is set even when no VeplayerView was
        // found.
        notifyVeplayerViewPictureInPicture(mContainerView, enteringPip);
        mSystemPipLayoutActive = enteringPip;

        if (!enteringPip) {
            // Clear saved snapshots
            mPipSavedVisibilities.clear();
            mPipSavedLayouts.clear();
            // SurfaceView: rebind the surface holder and redraw on exit
            if (mPlayer != null && "SurfaceView".equals(mViewKind) && mSurfaceView != null) {
                // A SurfaceView needs its holder rebound and a frame forced after PiP; TextureView
                // restoration is driven by the VeplayerView listener instead.
                mPlayer.setSurfaceHolder(mSurfaceView.getHolder());
                mPlayer.forceDraw();
            }
            logD("applySystemPipFullscreenLayout: scheduling layout-restored callback, mListener=" + (mListener != null ? "non-null" : "NULL"));
            // The listener learns about the restored layout only once this callback fires.
            scheduleLayoutRestoredCallback();
        }
    }

    private void scheduleLayoutRestoredCallback() {
        View anchor = mContainerView;
        logD("scheduleLayoutRestoredCallback: anchor=" + anchor + " attached=" + (anchor != null && anchor.isAttachedToWindow()) + " mListener=" + (mListener != null ? "non-null" : "NULL"));
        // Anchor null or detached: fire the callback immediately
        if (anchor == null || !anchor.isAttachedToWindow()) {
            logD("scheduleLayoutRestoredCallback: firing immediately (anchor null or detached)");
            if (mListener != null) {
                mListener.onPictureInPictureLayoutRestored();
            }
            return;
        }

        ViewTreeObserver vto = anchor.getViewTreeObserver();
        // A dead observer cannot take listeners, so this also reports at once.
        if (!vto.isAlive()) {
            logD("scheduleLayoutRestoredCallback: firing immediately (VTO dead)");
            if (mListener != null) {
                mListener.onPictureInPictureLayoutRestored();
            }
            return;
        }

        logD("scheduleLayoutRestoredCallback: scheduling debounce + timeout");

        // Every post goes through this one Handler, so its removeCallbacksAndMessages(null) in
        // fireCallback clears only this scheduling's pending runs.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Arrays give the lambdas mutable slots they can share.
        final ViewTreeObserver.OnGlobalLayoutListener[] layoutListenerRef = new ViewTreeObserver.OnGlobalLayoutListener[1];
        final Runnable[] fallbackRef = new Runnable[] { null };
        // Every post below runs this one fireCallback. The done flag lets only the first of the
        // debounce, the 300 ms fallback or the 2000 ms timeout reach the listener, and later runs
        // return at once.
        final boolean[] done = new boolean[] { false };

        // Unified callback runnable: the done flag ensures it only fires once
        final Runnable fireCallback = () -> {
            if (done[0]) {
                logD("scheduleLayoutRestoredCallback: fireCallback already ran, skipping duplicate");
                return;
            }
            done[0] = true;
            logD("scheduleLayoutRestoredCallback: fireCallback running, mListener=" + (mListener != null ? "non-null" : "NULL"));
            // The observer is fetched again here, as the one captured at scheduling time may no
            // longer be alive.
            if (layoutListenerRef[0] != null) {
                ViewTreeObserver liveVto = anchor.getViewTreeObserver();
                if (liveVto.isAlive()) {
                    liveVto.removeOnGlobalLayoutListener(layoutListenerRef[0]);
                }
                layoutListenerRef[0] = null;
            }
            // Clears the remaining debounce and timeout posts; they would return at once anyway
            // because done is set.
            mainHandler.removeCallbacksAndMessages(null);
            // The listener is read at fire time, so one set after scheduling still receives the
            // event.
            Listener listener = mListener;
            if (listener != null) {
                listener.onPictureInPictureLayoutRestored();
                logD("scheduleLayoutRestoredCallback: onPictureInPictureLayoutRestored dispatched");
            } else {
                Log.w(TAG, "scheduleLayoutRestoredCallback: mListener is null at fire time, event lost");
            }
        };

        layoutListenerRef[0] = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                logD("scheduleLayoutRestoredCallback: onGlobalLayout fired, resetting debounce");
                // Reset debounce: cancel pending callbacks and reschedule
                if (fallbackRef[0] != null) {
                    // removeCallbacks drops every pending post of this Runnable. The 300 ms
                    // fallback posts the same fireCallback, so a second layout pass also cancels
                    // it; the 2000 ms timeout is a Runnable of its own and stays. Layouts arriving
                    // faster than every 100 ms keep moving the debounce later, up to that timeout.
                    mainHandler.removeCallbacks(fallbackRef[0]);
                }
                fallbackRef[0] = fireCallback;
                // Example: layouts at 0, 50 and 120 ms move the firing to 100, then 150, then 220
                // ms; the first layout has already cancelled the 300 ms fallback.
                mainHandler.postDelayed(fireCallback, PIP_LAYOUT_DEBOUNCE_MS);
            }
        };

        // Registered on the observer checked alive above.
        vto.addOnGlobalLayoutListener(layoutListenerRef[0]);

        // Fallbacks in case no layout pass occurs
        mainHandler.postDelayed(fireCallback, PIP_LAYOUT_DEBOUNCE_MS * 3);

        // A distinct Runnable from the method reference, so the debounce's removeCallbacks leaves
        // it queued; by the time it runs done is normally set and it returns.
        mainHandler.postDelayed(fireCallback::run, PIP_LAYOUT_RESTORED_TIMEOUT_MS);
    }

    /**
     * 设置悬浮窗尺寸（内部方法）
     * 根据视频尺寸或视图尺寸计算悬浮窗的宽高比
     */
    public void setFloatingWindowSize() {
        // Does nothing without a player; otherwise mConfig is rebuilt through setupConfig, keeping
        // x and y.
        if (mPlayer != null) {
            float height = 1.0f;
            float width = 1.0f;
            
            if (mSyncPlayerViewConfig && mContainerView != null) {
                // 基于 View 大小计算宽高比
                width = mContainerView.getWidth();
                // Container size is used only when syncing is on and a container exists.
                height = mContainerView.getHeight();
            } else {
                // 基于视频大小计算宽高比
                width = mPlayer.getVideoWidth();
                height = mPlayer.getVideoHeight();
            }
            
            // Defensive check: ensure dimensions are valid to prevent division by zero
            float aspectRatio;
            if (width > 0 && height > 0) {
                // Float division, so 1920x1080 gives about 1.778 and a zero dimension falls back
                // to 16:9.
                aspectRatio = (width / height);
            } else {
                Log.w(TAG, "setFloatingWindowSize: invalid dimensions, using default aspect ratio");
                aspectRatio = 16f / 9f; // Default aspect ratio
            }
            
            setupConfig(aspectRatio, mConfig.x, mConfig.y);
        }
    }

    /**
     * 启动画中画/悬浮窗
     */
    public boolean startPictureInPicture(IFloatingWindowHelper.Config config) {
        // Guard order: player present, playing or already shown, no system PiP active, then either
        // reuse an open window or check permission and open a new one.
        logD("startPictureInPicture: floating");

        // 检查参数
        if (mPlayer == null) {
            Log.e(TAG, "startPictureInPicture: player is null");
            return false;
        }

        // Guard: only enter PiP if the player is playing (state 1),
        // unless the floating window is already being shown.
        try {
            int state = mPlayer.getPlaybackState();
            // A window already shown (isInPip) may be refreshed even while paused; a new window
            // needs a playing player.
            if (state != TTVideoEngine.PLAYBACK_STATE_PLAYING && !isInPip) {
                Log.w(TAG, "startPictureInPicture: player not playing (state=" + state + "), aborting");
                return false;
            }
        } catch (Throwable e) {
            Log.w(TAG, "startPictureInPicture: failed to query playback state", e);
            return false;
        }

        // Guard: system PiP is active, don't stack floating window on top
        if (SystemPictureInPictureHelper.isActive(getCurrentActivity())) {
            Log.w(TAG, "startPictureInPicture: system PiP is active, skipping floating window");
            return false;
        }
        
        // 如果悬浮窗已打开，更新播放状态并确保 Surface 正确
        if (mFloatingWindowHelper.isOpen()) {
            // An open window is reused: the engine is rebound to its view and its state and aspect
            // ratio refreshed.
            logD("startPictureInPicture: already open, reconnecting player");
            
            // 重新绑定 Surface 确保渲染正常
            View currentView = mFloatingWindowHelper.getCurrentView();
            if (currentView != null && mPlayer != null) {
                if (currentView instanceof TextureView) {
                    TextureView textureView = (TextureView) currentView;
                    SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                    if (surfaceTexture != null) {
                        // A new Surface wraps the window's texture on each call.
                        mPlayer.setSurface(new Surface(surfaceTexture));
                        mPlayer.forceDraw();
                    } else {
                        // With no texture yet, the engine is bound when it becomes available; this
                        // replaces any listener the TextureView had.
                        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                if (mPlayer != null) {
                                    mPlayer.setSurface(new Surface(surface));
                                    mPlayer.forceDraw();
                                }
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                            }
                        });
                    }
                } else if (currentView instanceof SurfaceView) {
                    mPlayer.setSurfaceHolder(((SurfaceView) currentView).getHolder());
                }
                
                // The window's play state and aspect ratio follow the engine and mConfig.
                int state = mPlayer.getPlaybackState();
                mFloatingWindowHelper.updatePlaybackState(state == TTVideoEngine.PLAYBACK_STATE_PLAYING);
                mFloatingWindowHelper.updateConfig(mConfig.aspectRatio);
            }

            // Marks the window as shown even when it had no current view to rebind.
            isInPip = true;

            return true;
        }
        
        // 检查悬浮窗权限
        if (!Settings.canDrawOverlays(mContext)) {
            // Without overlay permission the request is started and false returned; the helper
            // listener retries the open when it reports code 4.
            mFloatingWindowHelper.requestOverlayPermission(mContext);
            return false;
        }
        
        // 标记正在切换到悬浮窗
        mSwitchingToPip = true;

        // When manually starting floating window, disable auto-enter if it was enabled
        if (mAutoEnterEnabled) {
            // Starting a floating window turns system auto-enter off, on the activity too.
            mAutoEnterEnabled = false;
            // Clearing the flag first lets the update reach the Activity and turn auto-enter off.
            updatePictureInPictureParams();
        }

        // 开启悬浮窗
        isInPip = true;
        // The open result and the window's view arrive through the listener installed in
        // setupFloatingWindowListener.
        mFloatingWindowHelper.openFloatingWindow(mContext, config, new HashMap<>());
        return true;
    }

    /**
     * 停止画中画/悬浮窗
     */
    public void stopPictureInPicture() {
        // In system mode only the layout is undone and the stop reported; in floating mode the
        // helper closes the window, and its close callback rebinds the original surface.
        logD("stopPictureInPicture");

        if ("system".equals(mPictureInPictureType)) {
            // System PiP: restore layout on main thread, only if it is still active
            Runnable restoreRunnable = () -> {
                // Checked inside the runnable, so a posted undo skips itself if the layout was
                // already undone meanwhile.
                if (mSystemPipLayoutActive) {
                    applySystemPipFullscreenLayout(false);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                restoreRunnable.run();
            } else {
                new Handler(Looper.getMainLooper()).post(restoreRunnable);
            }
            // The stop is reported at once, even when the layout undo was only posted.
            if (mListener != null) {
                mListener.onStopPictureInPicture();
            }
        } else if (mFloatingWindowHelper.isOpen()) {
            // Floating PiP
            if (mContext != null) {
                mFloatingWindowHelper.closeFloatingWindow(mContext);
            }
        }

        // 标记退出悬浮窗切换
        mSwitchingToPip = false;
        
        // Cleared in both modes, so a later floating start needs a playing player again.
        isInPip = false;
    }

    /**
     * 检查当前是否在悬浮窗模式
     */
    public boolean isPictureInPictureActive() {
        // In system mode the Activity's state is asked; otherwise whether the helper's window is
        // open.
        if ("system".equals(mPictureInPictureType)) {
            return SystemPictureInPictureHelper.isActive(getCurrentActivity());
        }
        return mFloatingWindowHelper.isOpen();
    }

    /**
     * 请求悬浮窗权限
     */
    public void requestOverlayPermission(Context context) {
        // The request is made only when overlay permission is missing.
        if (!Settings.canDrawOverlays(context)) {
            mFloatingWindowHelper.requestOverlayPermission(context);
        }
    }

    /**
     * 设置悬浮窗事件监听器（内部方法）
     * 统一处理悬浮窗的所有事件
     */
    private void setupFloatingWindowListener() {
        // One listener handles every helper event; mPlayer and mListener are read when each event
        // arrives, not when the listener is installed.
        mFloatingWindowHelper.setEventListener(new IFloatingWindowHelper.Listener() {

            @Override
            public void onOpenFloatingWindowResult(int code, Map<String, Object> result) {
                
                // 处理权限请求结果（code 4）
                if (code == 4) {
                    // 重试打开悬浮窗
                    startPictureInPicture(mConfig);
                    // The retry uses the current mConfig rather than the config of the first
                    // attempt, and runs all start guards again.
                    return;
                }

                // A failed open leaves no window, so the switch and the shown state end with it.
                if (code != 0) {
                    // A failed open leaves nothing shown, so both flags are reset even when no
                    // listener is set.
                    isInPip = false;
                    mSwitchingToPip = false;
                }

                // 处理最终结果
                if (mListener != null) {
                    // Code 0 is success; any other code reaches onError with the helper's result
                    // map.
                    if (code == 0) {
                        // 成功
                        mListener.onStartPictureInPicture();

                        // 悬浮窗启动成功后，获取当前播放状态并更新
                        int currentState = mPlayer.getPlaybackState();
                        // The window's play button is matched to the engine's state right after
                        // opening.
                        boolean isPlaying = (currentState == TTVideoEngine.PLAYBACK_STATE_PLAYING);

                        // 确保悬浮窗已打开，否则可能崩溃
                        if (mFloatingWindowHelper.isOpen()) {
                            mFloatingWindowHelper.updatePlaybackState(isPlaying);
                        }
                    } else {
                        // 失败
                        mListener.onError(code, result);
                    }
                }
            }

            @Override
            public void onWindowViewUpdate(View view) {
                // 悬浮窗准备好后，将播放器视图绑定到新的 Surface
                if (mSwitchingToPip && mPlayer != null && view != null) {
                    // Only the first view after a new open is bound; once mSwitchingToPip is
                    // cleared later view updates are ignored.
                    if (view instanceof TextureView) {
                        TextureView textureView = (TextureView) view;
                        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                        if (surfaceTexture != null) {
                            // Surface 已准备好，直接设置
                            mPlayer.setSurface(new Surface(surfaceTexture));
                            // 切换完成，清除标志
                            mSwitchingToPip = false;
                        } else {
                            // Surface 还未准备好，等待回调
                            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                @Override
                                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                    // Checking the flag again means a texture that arrives after
                                    // the window was closed or stopped does not take the engine's
                                    // output.
                                    if (mPlayer != null && mSwitchingToPip) {
                                        mPlayer.setSurface(new Surface(surface));
                                        // 切换完成，清除标志
                                        mSwitchingToPip = false;
                                    }
                                }

                                @Override
                                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                                }

                                @Override
                                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                    return false;
                                }

                                @Override
                                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                                }
                            });
                        }
                    } else if (view instanceof SurfaceView) {
                        // A SurfaceView's holder is bound at once; the holder manages its own
                        // surface lifecycle.
                        mPlayer.setSurfaceHolder(((SurfaceView) view).getHolder());
                        // 切换完成，清除标志
                        mSwitchingToPip = false;
                    }
                }
            }

            @Override
            public void onClickFloatingWindow(Context context) {
                if (mListener != null) {
                    // Clicking the window body is forwarded without changing any state.
                    mListener.onClickPictureInPicture();
                }
            }

            @Override
            public void onClickFloatingWindowCloseBtn(Context context) {
                logD("onClickFloatingWindowCloseBtn");
                if (mListener != null) {
                    mListener.onClickPictureInPictureCloseBtn(context);
                }
                // 关闭时暂停播放
                if (mPlayer != null) {
                    // Closing from the window's button pauses playback after the listener is told.
                    mPlayer.pause();
                }
            }

            @Override
            public void onClickFloatingWindowRestoreBtn(Context context) {
                logD("onClickFloatingWindowRestoreBtn");
                if (mListener != null) {
                    // Only forwarded; the listener decides how to return to the full view.
                    mListener.onClickPictureInPictureRestoreBtn(context);
                }
            }

            @Override
            public void onCustomBtnClick(Context context, String action, Map<String, Object> customTag) {
                logD("onCustomBtnClick: " + action);
                // 自定义按钮点击（如播放/暂停）
                if (mPlayer != null) {
                    // Only "play" and "pause" are handled; other actions are ignored.
                    if ("play".equals(action)) {
                        mPlayer.play();
                    } else if ("pause".equals(action)) {
                        mPlayer.pause();
                    }
                }
            }

            @Override
            public void onCloseFloatingWindow(Map<String, Object> result) {
                // 清除切换状态标志
                mSwitchingToPip = false;
                
                // 悬浮窗关闭时，恢复原始 Surface 并强制刷新渲染
                if (mPlayer != null) {
                    // The engine goes back to the original render view matching mViewKind; without
                    // a stored view of that kind nothing is rebound.
                    logD("onCloseFloatingWindow: restoring original surface");
                    if ("SurfaceView".equals(mViewKind) && mSurfaceView != null) {
                        mPlayer.setSurfaceHolder(mSurfaceView.getHolder());
                        // 强制刷新一帧
                        mPlayer.forceDraw();
                    } else if (Objects.equals(mViewKind, "TextureView") && mTextureView != null) {
                        // A TextureView restore is attempted twice, right away and again after 100
                        // ms.
                        scheduleTextureViewRestore();
                    }
                }
                
                // Notify listeners about PiP exit
                if (mListener != null) {
                    // Reported whatever the reason the window closed.
                    mListener.onStopPictureInPicture();
                }
            }

            @Override
            public void onFloatingWindowScale(Context context, boolean isScaleUp, int oldWidth, int oldHeight, int newWidth, int newHeight) {
                // Redraw the current frame while paused (state 2)
                if (mPlayer != null && mPlayer.getPlaybackState() == TTVideoEngine.PLAYBACK_STATE_PAUSED) {
                    // While paused no new frames arrive, so the current frame is redrawn to fill
                    // the resized window.
                    mPlayer.forceDraw();
                }
            }
        });
    }

    /**
     * 设置事件监听器
     * @param listener 监听器
     */
    public void setListener(Listener listener) {
        // Replaces the previous listener; null silences all events.
        mListener = listener;
    }

    /**
     * 设置播放器观察器
     * @param observer 播放器观察器
     */
    public void setPlayerObserver(PlayerMultiObserver observer) {
        // Only this manager's "pip_manager" entry is removed from the old observer; its other
        // observers stay.
        if (mPlayerObserver != null) {
            mPlayerObserver.removeObserver("pip_manager");
            mPlayerObserver = null;
        }
        mPlayerObserver = observer;
        // Registers on the new observer; with no player yet nothing is registered and a later call
        // to setPlayerObserver() is needed.
        setPlayerObserver();
    }

    /**
     * 获取播放器观察器
     * @return 播放器观察器
     */
    public PlayerMultiObserver getPlayerObserver() {
        return mPlayerObserver;
    }

    /**
     * 更新视频尺寸和相关配置
     * @param player 播放器实例
     */
    private void updateVideoSize(TTVideoEngine player) {
        // Invalid sizes leave mConfig and the params unchanged.
        int width = player.getVideoWidth();
        int height = player.getVideoHeight();
        
        if (width > 0 && height > 0) {
            float aspectRatio = (float) width / height;
            // Keeps the window position and updates only the ratio.
            setupConfig(aspectRatio, mConfig.x, mConfig.y);
            
            // 更新悬浮窗进度信息
            int duration = player.getDuration();
            int position = player.getCurrentPlaybackTime();
            if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                // An open window gets the new ratio and current progress.
                mFloatingWindowHelper.updateProgress(position, duration);
                mFloatingWindowHelper.updateConfig(mConfig.aspectRatio);
            }
            
            // Update system PiP params when video size changes
            if ("system".equals(mPictureInPictureType)) {
                // Keeps the Activity's PiP aspect ratio in step with the new video size.
                updatePictureInPictureParams();
            }
        } else {
            Log.w(TAG, "updateVideoSize: invalid dimensions");
        }
    }

    /**
     * 设置播放器观察器到内部 playerObserver
     * 在外部设置 playerObserver 时调用，自动监听播放器状态变化
     */
    public void setPlayerObserver() {
        // Both player and observer are required; registering under the fixed key means another
        // call adds the same key again.
        if (mPlayer == null) {
            Log.w(TAG, "setPlayerObserver: player is null");
            return;
        }
        
        if (mPlayerObserver == null) {
            Log.w(TAG, "setPlayerObserver: observer is null");
            return;
        }
        
        mPlayerObserver.addObserverForCallback("pip_manager", new VideoEngineCallback() {
            @Override
            public void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {
                // Progress and play state are read from the engine that raised the event.
                boolean isPlaying = (playbackState == TTVideoEngine.PLAYBACK_STATE_PLAYING);
                int duration = engine.getDuration();
                int position = engine.getCurrentPlaybackTime();
                
                // Track auto-enter state based on playback
                if ("system".equals(mPictureInPictureType) && mAutoEnterEnabled) {
                    if (isPlaying) {
                        // Re-enable auto-enter when playing
                        if (mTempAutoEnterDisabled) {
                            mTempAutoEnterDisabled = false;
                            // Without an Activity only the flag changes; the next params update
                            // picks it up.
                            if (getCurrentActivity() != null) {
                                updatePictureInPictureParams();
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Temporarily disable auto-enter while not playing (API 31+)
                        if (!mTempAutoEnterDisabled) {
                            mTempAutoEnterDisabled = true;
                            if (getCurrentActivity() != null) {
                                updatePictureInPictureParams();
                            }
                        }
                    }
                }
                
                // The window's controls follow every state change while it is open.
                if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                    mFloatingWindowHelper.updatePlaybackState(isPlaying);
                    mFloatingWindowHelper.updateProgress(position, duration);
                }
            }

            @Override
            public void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {
                // Recomputes the floating ratio and the system params from the engine's new size.
                updateVideoSize(engine);
            }

            @Override
            public void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int currentPlaybackTime) {
                // Progress ticks also refresh the play state so the window's button stays correct.
                int duration = engine.getDuration();
                int playbackState = engine.getPlaybackState();
                boolean isPlaying = (playbackState == TTVideoEngine.PLAYBACK_STATE_PLAYING);
                
                if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                    mFloatingWindowHelper.updatePlaybackState(isPlaying);
                    mFloatingWindowHelper.updateProgress(currentPlaybackTime, duration);
                }
            }

            @Override
            public void onPrepared(TTVideoEngine engine) {
                // Update floating window
                int duration = engine.getDuration();
                // An open window learns the new duration as soon as the video is prepared.
                int position = engine.getCurrentPlaybackTime();
                if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                    mFloatingWindowHelper.updateProgress(position, duration);
                }
                
                // Initialize system PiP params when video is prepared
                if ("system".equals(mPictureInPictureType)) {
                    int width = engine.getVideoWidth();
                    int height = engine.getVideoHeight();
                    
                    // Once the video size is known the mode consumer is registered and the
                    // Activity's params set, so auto-enter uses the real ratio.
                    if (width > 0 && height > 0) {
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            ensurePictureInPictureModeChangedListener(activity);
                        } else {
                            Log.w(TAG, "onPrepared: activity is null, cannot register PiP listener");
                        }
                        updatePictureInPictureParams();
                    }
                }
            }
        });
        
        // If video is already prepared, immediately initialize PiP params
        if (mPlayer != null && "system".equals(mPictureInPictureType)) {
            // Covers an observer attached after the video was prepared, when onPrepared will not
            // run again.
            int width = mPlayer.getVideoWidth();
            int height = mPlayer.getVideoHeight();
            
            if (width > 0 && height > 0) {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    ensurePictureInPictureModeChangedListener(activity);
                } else {
                    Log.w(TAG, "setPlayerObserver: video already prepared but activity is null");
                }
                updatePictureInPictureParams();
            }
        }
    }
    
    /**
     * Try to restore the TextureView surface via VePlayerHelper.engineBindView
     * when the TextureView's parent is a VeplayerView
     */
    private boolean tryRestoreViaVePlayerHelper() {
        // Only a TextureView whose direct parent is a VeplayerView is rebound this way;
        // mTextureView must not be null, which the caller checks.
        try {
            ViewParent parent = mTextureView.getParent();
            if (parent instanceof VeplayerView) {
                VePlayerHelper.engineBindView(mPlayer, mTextureView);
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "tryRestoreViaVePlayerHelper: failed", e);
        }
        return false;
    }
    

    /**
     * Schedule TextureView surface restore on the next main-loop iteration
     * and once more after 100ms.
     */
    private void scheduleTextureViewRestore() {
        // Two independent attempts: the next loop pass, and 100 ms later for a texture that was
        // not ready at first.
        Handler handler = new Handler(Looper.getMainLooper());
        // First attempt: next main-loop iteration
        handler.post(this::retryRestoreTextureViewSurface);
        // Second attempt: after 100ms
        handler.postDelayed(this::retryRestoreTextureViewSurface, 100);
    }

    /**
     * Attempt to restore the TextureView surface: first via VePlayerHelper, otherwise
     * by setting a new Surface from the SurfaceTexture and forcing a redraw.
     * On API 26+, a released SurfaceTexture is skipped.
     */
    private void retryRestoreTextureViewSurface() {
        // Either missing reference makes the attempt a no-op.
        if (mPlayer == null || mTextureView == null) {
            return;
        }

        // When the VeplayerView route succeeds the manual surface path is skipped.
        if (tryRestoreViaVePlayerHelper()) {
            return;
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            // isReleased exists from API 26; a released texture cannot back a new Surface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && surfaceTexture.isReleased()) {
                Log.w(TAG, "retryRestoreTextureViewSurface: SurfaceTexture is released");
                return;
            }

            try {
                // A fresh Surface wraps the texture, and forceDraw shows the current frame at
                // once.
                mPlayer.setSurface(new Surface(surfaceTexture));
                mPlayer.forceDraw();
            } catch (Exception e) {
                Log.e(TAG, "retryRestoreTextureViewSurface: failed", e);
            }
        } else {
            Log.w(TAG, "retryRestoreTextureViewSurface: SurfaceTexture is null");
        }
    }

    private void clearPlayerObserver() {
        // Removes only the "pip_manager" registration and keeps the observer reference.
        if (mPlayerObserver != null) {
            mPlayerObserver.removeObserver("pip_manager");
        }
    }
    
    /**
     * Enable automatic PiP when app goes to background (Android 12+)
     */
    public void enableAutoStartPictureInPicture() {
        // Only in system mode; clearing the temporary flag means auto-enter is on even when the
        // player is paused, until the next playback state change.
        if ("system".equals(mPictureInPictureType)) {
            mAutoEnterEnabled = true;
            mTempAutoEnterDisabled = false;
            // Update PiP params and register listener
            updatePictureInPictureParams();
            // Registers the mode consumer so that an automatic entry is reported and its layout
            // applied.
            Activity activity = getCurrentActivity();
            if (activity != null) {
                ensurePictureInPictureModeChangedListener(activity);
            }
        }
    }
    
    /**
     * Disable automatic PiP when app goes to background
     */
    public void disableAutoStartPictureInPicture() {
        // Only in system mode; the update pushes params with auto-enter off while the mode
        // consumer stays registered.
        if ("system".equals(mPictureInPictureType)) {
            mAutoEnterEnabled = false;
            updatePictureInPictureParams();
            // Keep PiP mode change listener to detect PiP state
        }
    }

    // Debug logging is disabled
    private static void logD(String message) {
    }

    // ========== View snapshot classes for PiP mode save/restore ==========
    private static final class ViewVisibilitySnap {
        /**
         * Pairs a view with the visibility value saved for it.
         */
        final View view;
        final int visibility;
        ViewVisibilitySnap(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }
    }

    private static final class ViewLayoutSnap {
        /**
         * Pairs a view with a detached copy of its LayoutParams, made by saveLayoutSnapshot.
         */
        final View view;
        final ViewGroup.LayoutParams layoutParams;
        ViewLayoutSnap(View view, ViewGroup.LayoutParams layoutParams) {
            this.view = view;
            this.layoutParams = layoutParams;
        }
    }

    /** Elevation/translationZ snapshots for deferred restoration. */
    private static final class ViewZSnap {
        /**
         * Pairs a view with the elevation and translationZ it had before saveAndRaiseElevation
         * raised them.
         */
        final View view;
        final float elevation;
        final float translationZ;
        ViewZSnap(View view, float elevation, float translationZ) {
            this.view = view;
            this.elevation = elevation;
            this.translationZ = translationZ;
        }
    }

}
