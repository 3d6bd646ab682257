/*
 * Shows video in a floating overlay window drawn over other apps. The user can drag it,
 * pinch-resize it, double-tap it between a small and a large size, and tap it to reveal play,
 * pause, close and restore controls. onCreate builds the main-thread handler and registers the
 * instance with FloatingWindowHelper; onStartCommand reads the intent extras, and initUI sizes and
 * places the window (optionally from values saved under "floating_window_state"), adds a
 * SurfaceView or TextureView and wires the buttons. The gesture code, the config updates and the
 * animations all edit the one shared mLayoutParams and push it with updateViewLayout, while
 * mBaseWindowWidth (the full-size width for the current ratio) decides whether the window counts
 * as small. The public update methods post to the main handler, so they need onCreate to have run,
 * and updateWindowConfig also needs initUI to have added the window.
 */
package com.volcengine.VolcApiEngine.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.volcengine.VolcApiEngine.R;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.List;

public class FloatingWindowService extends Service {
    private static final VolcLogger logger = VolcLogger.getInstance();

    private static final String TAG = "FloatingWindowService";

    /**
     * Intent extra keys read by onStartCommand; any extra that is absent falls back to the default
     * given there.
     */
    public static final String INTENT_EXTRA_KEY_ASPECT_RATIO = "aspect_ratio";

    public static final String INTENT_EXTRA_KEY_X_POS = "x_pos";

    public static final String INTENT_EXTRA_KEY_Y_POS = "y_pos";
    
    /**
     * initUI builds a TextureView when this extra is 1 and a SurfaceView for any other value.
     */
    public static final String INTENT_EXTRA_KEY_VIEW_TYPE = "view_type";
    
    public static final String INTENT_EXTRA_KEY_START_SMALL = "start_small";
    
    /**
     * When true, initUI prefers the startSmall flag, size and position rules derived from the
     * "floating_window_state" preferences over the passed values.
     */
    public static final String INTENT_EXTRA_KEY_REMEMBER_STATE = "remember_state";
	
    /**
     * Handled by ActivityLaunchReceiver, which is registered just before the restore button
     * launches the app; receiving it stops the service.
     */
    public static final String ACTION_STOP_PIP_SERVICE = "com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE";

    /**
     * After a launch, one check runs this many milliseconds later; if the app is still not in the
     * foreground it is launched again, at most MAX_LAUNCH_RETRIES times per click.
     */
    private static final int LAUNCH_RETRY_DELAY_MS = 600;
    private static final int MAX_LAUNCH_RETRIES = 1;
    
    /**
     * Context.RECEIVER_NOT_EXPORTED is a compile-time constant, so its value is inlined here and
     * used when the reflective lookup in registerReceiverCompat returns null.
     */
    private static final int FLAG_FALLBACK_RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    /**
     * Only the field matching the chosen view type is set; mVideoView points at whichever one was
     * created and stays null if the overlay was never built.
     */
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private View mVideoView;
    /**
     * Root view added to the WindowManager; it stays null when overlay permission is missing, and
     * the null checks in onDestroy and the gesture code then skip their window updates.
     */
    private View mSmallWindowView;
    /**
     * Single source of truth for the overlay's x, y, width and height; drag, zoom, double-tap,
     * snap and config updates write here and then call updateViewLayout.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    private FloatingWindowHelper mFloatingWindowHelper;

    private View mPlayBtn;
    private View mPauseBtn;
    private View mProgressContainer;
    private ProgressBar mProgressBar;
    private View mCloseBtn;

    private View mNewWindowBtn;

    /**
     * Main-looper handler, created in onCreate; public update methods post through it so views are
     * touched on the UI thread, and it also runs the auto-hide and launch-retry timers.
     */
    private Handler mHandler;
    private Runnable mHideControlsRunnable;
    private Runnable mLaunchRetryRunnable;

    private ActivityLaunchReceiver mActivityLaunchReceiver;

    /**
     * Playback state mirrored from updatePlaybackState and updateProgress, kept so controls show
     * the right button and progress when they are next revealed.
     */
    private boolean mIsPlaying = false;
    private int mCurrentTime = 0;
    private int mDuration = 0;
    
    /**
     * Binding is refused; the instance is handed to FloatingWindowHelper in onCreate instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Milliseconds the controls stay visible after the last interaction before
     * mHideControlsRunnable hides them.
     */
    private static final int AUTO_HIDE_DELAY = 3000;
    
    /**
     * Pixel margins, not scaled by density, that initUI, double-tap and snapping keep between the
     * window and the screen edges; drag and zoom clamp x only to the raw screen edges and rely on
     * the snap at gesture end.
     */
    private static final int MARGIN_LEFT = 20;
    private static final int MARGIN_TOP = 40;
    private static final int MARGIN_RIGHT = 20;
    private static final int MARGIN_BOTTOM = 40;
    
    /**
     * Full-size window dimensions for the current aspect ratio, set by initUI and
     * updateWindowConfigInternal; a window narrower than mBaseWindowWidth counts as small
     * everywhere in this class.
     */
    private int mBaseWindowWidth = 0;
    private int mBaseWindowHeight = 0;
    /**
     * Whether the compact control sizes are applied, so applyUiScaleForWindowSize only resizes
     * controls when the small/large state flips.
     */
    private boolean mSmallUi = false;


    private static final int LONGER_SIDE_MAX_LEN = 1000;
    /**
     * Launches already retried for the current restore click; reset to 0 on a new click, on
     * success or when retries are exhausted.
     */
    private int mLaunchRetryCount = 0;
    /**
     * Read by updatePlaybackButtonVisibility, which changes buttons only while controls are shown;
     * showControls sets it before calling that method for this reason.
     */
    private boolean mControlsVisible = false;

    /**
     * Must be called after onCreate, since mHandler is created there; if controls are hidden the
     * state is only stored and applied on the next showControls.
     */
    public void updatePlaybackState(boolean isPlaying) {
        mHandler.post(() -> {
            mIsPlaying = isPlaying;
            updatePlaybackButtonVisibility();
        });
    }

    /**
     * Same handler requirement as updatePlaybackState; the values are kept and the bar updated on
     * the main thread.
     */
    public void updateProgress(int currentTime, int duration) {
        mHandler.post(() -> {
            mCurrentTime = currentTime;
            mDuration = duration;
            updateProgress();
        });
    }
    
    @Deprecated
    public SurfaceView getCurrentSurfaceView() {
        // Returns null when a TextureView was chosen, whereas getCurrentView returns either type.
        if (mVideoView instanceof SurfaceView) {
            return (SurfaceView) mVideoView;
        }
        return null;
    }

    public View getCurrentView() {
        return mVideoView;
    }
    
    /**
     * Returns {x, y, width, height, ratioBits, isSmall}, or null before initUI; the ratio comes
     * from the base size and is packed with Float.floatToIntBits, so read it back with
     * Float.intBitsToFloat. Example: base 1040x585 gives ratio about 1.778, and a current width of
     * 520 gives isSmall = 1.
     */
    public int[] getWindowState() {
        if (mLayoutParams == null) {
            return null;
        }

        float aspectRatio = 0;
        if (mBaseWindowWidth > 0 && mBaseWindowHeight > 0) {
            aspectRatio = (float) mBaseWindowWidth / mBaseWindowHeight;
        }

        boolean isSmall = false;
        if (mBaseWindowWidth > 0 && mLayoutParams.width < mBaseWindowWidth) {
            isSmall = true;
        }

        return new int[]{
                mLayoutParams.x,
                mLayoutParams.y,
                mLayoutParams.width,
                mLayoutParams.height,
                Float.floatToIntBits(aspectRatio),
                isSmall ? 1 : 0};
    }

    /**
     * A duration of 0 or less leaves the bar unchanged, which avoids dividing by zero.
     */
    private void updateProgress() {
        if (mDuration > 0) {
            // Multiplying as float keeps mCurrentTime * 100 from overflowing int and from
            // truncating before the division; for example 45 of 90 gives 50.
            int progress = (int)((mCurrentTime * 100.0f) / mDuration);
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Called on a single tap; showing restarts the auto-hide countdown and hiding cancels it.
     */
    private void toggleControlsVisibility() {
        if (mControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Sets the visibility flag first so updatePlaybackButtonVisibility does not return early, then
     * makes close, restore and progress visible and raises them in their parents' draw order above
     * sibling views.
     */
    private void showControls() {
        mControlsVisible = true;
        logger.debug("[PIP][%s] Showing controls", TAG);
        
        updatePlaybackButtonVisibility();
        
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.VISIBLE);
            mCloseBtn.bringToFront();
        }
        if (mNewWindowBtn != null) {
            mNewWindowBtn.setVisibility(View.VISIBLE);
            mNewWindowBtn.bringToFront();
        }
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
            mProgressContainer.bringToFront();
        }
        
        if (mPlayBtn != null) {
            mPlayBtn.bringToFront();
        }
        if (mPauseBtn != null) {
            mPauseBtn.bringToFront();
        }
        
        // Restarts the countdown, so controls vanish AUTO_HIDE_DELAY ms after being shown unless
        // another interaction reschedules it.
        scheduleAutoHide();
    }

    /**
     * Used by the auto-hide runnable, by initUI to start with controls hidden, and at the start of
     * a drag or pinch; it also drops any pending hide.
     */
    private void hideControls() {
        mControlsVisible = false;
        logger.debug("[PIP][%s] Hiding controls", TAG);
        if (mPlayBtn != null) {
            mPlayBtn.setVisibility(View.GONE);
        }
        
        if (mPauseBtn != null) {
            mPauseBtn.setVisibility(View.GONE);
        }
        
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.GONE);
        }
        
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.GONE);
        }
        if (mNewWindowBtn != null) {
            mNewWindowBtn.setVisibility(View.GONE);
        }
        
        cancelAutoHide();
    }

    /**
     * While controls are shown, exactly one of play and pause is visible: pause when playing, play
     * otherwise.
     */
    private void updatePlaybackButtonVisibility() {

        if (!mControlsVisible) {
            return;
        }

        if (mIsPlaying) {
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.GONE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.VISIBLE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Cancelling first leaves at most one pending hide, so each interaction restarts the full
     * countdown instead of stacking timers.
     */
    private void scheduleAutoHide() {
        cancelAutoHide();
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.postDelayed(mHideControlsRunnable, AUTO_HIDE_DELAY);
        }
    }
    
    private void cancelAutoHide() {
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
    }

    @Override
    public void onCreate() {
        logger.debug("[PIP][%s] onCreate", TAG);
        super.onCreate();
        // Handler is bound to the main looper so posts from other threads run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mHideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };
        // Registers this instance with the helper singleton before onStartCommand hands it the
        // video view; the null check covers getInstance returning null.
        mFloatingWindowHelper = FloatingWindowHelper.getInstance();
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.setService(this);
            mFloatingWindowHelper.onStartService();
        }
    }

    /**
     * Expects a non-null intent. Defaults are a 16:9 ratio, position (300, 300), a SurfaceView and
     * a full-size window. Not sticky: the window cannot be rebuilt without its starter, so the
     * system does not restart the service with a null intent after its process dies.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("[PIP][%s] onStartCommand", TAG);
        float aspectRatio = intent.getFloatExtra(INTENT_EXTRA_KEY_ASPECT_RATIO, 16.0f / 9.0f);
        int xPos = intent.getIntExtra(INTENT_EXTRA_KEY_X_POS, 300);
        int yPos = intent.getIntExtra(INTENT_EXTRA_KEY_Y_POS, 300);
        int viewType = intent.getIntExtra(INTENT_EXTRA_KEY_VIEW_TYPE, 0); // 0: SurfaceView, 1: TextureView
        boolean startSmall = intent.getBooleanExtra(INTENT_EXTRA_KEY_START_SMALL, false);
        boolean rememberState = intent.getBooleanExtra(INTENT_EXTRA_KEY_REMEMBER_STATE, false);
        // initUI must run before setWindowView, because it creates mVideoView, which stays null
        // when overlay permission is missing.
        initUI(aspectRatio, xPos, yPos, viewType, startSmall, rememberState);
        mFloatingWindowHelper.setWindowView(mVideoView);
        return START_NOT_STICKY;
    }

    /**
     * Tear-down order: the foreground notification and launch receiver go first, then pending hide
     * and retry callbacks are removed so they cannot run on a destroyed service, then the overlay
     * is removed and the helper is told last.
     */
    @Override
    public void onDestroy() {
        logger.debug("[PIP][%s] onDestroy", TAG);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
        unregisterActivityLaunchReceiver();
        
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }

        if (mHandler != null && mLaunchRetryRunnable != null) {
            mHandler.removeCallbacks(mLaunchRetryRunnable);
            mLaunchRetryRunnable = null;
        }

        // removeView is wrapped because the overlay may already be detached, and a failure there
        // must not stop onStopService from running.
        if (mSmallWindowView != null) {
            try {
                mWindowManager.removeView(mSmallWindowView);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error removing view: %s", TAG, e.getMessage());
            }
        }

        mFloatingWindowHelper.onStopService();
    }

    /**
     * On API 30 and above the size comes from the current window metrics bounds; older versions
     * read the default display's metrics. Returns {width, height} in pixels.
     */
    private int[] getScreenDimensions() {
        int screenWidth;
        int screenHeight;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final android.view.WindowMetrics metrics = mWindowManager.getCurrentWindowMetrics();
            final Rect bounds = metrics.getBounds();
            screenWidth = bounds.width();
            screenHeight = bounds.height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
        
        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Must run after mHandler exists. It computes the window size and position, adds the overlay
     * only when overlay permission is granted, builds the video view inside surface_container and
     * wires the four buttons; the touch listener and button handlers all depend on the fields set
     * here.
     */
    private void initUI(float aspectRatio, int xPos, int yPos, int viewType, boolean startSmall, boolean rememberState) {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions use TYPE_PHONE.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        
        mLayoutParams.type = windowType;
        // A format with alpha lets the rounded-corner clipping show what lies under the window.
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // all the clamping arithmetic below assumes.
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // Touches outside the window go to whatever is underneath, and so do keys and text input:
        // the window never takes focus.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        int[] screenDims = getScreenDimensions();
        final int screenWidth = screenDims[0];
        final int screenHeight = screenDims[1];

        // Right-hand limit used only when deciding which edge to snap to after an aspect-ratio
        // change.
        final int maxX = screenWidth - MARGIN_RIGHT;

        // Example: a 1080x2400 portrait screen leaves 1040x2320 for the window after the 20/40 px
        // margins.
        final int availableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
        final int availableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
        final boolean isPortrait = screenHeight > screenWidth;

        // With rememberState the saved startSmall replaces the caller's value, and that replaced
        // value also picks the control sizes further down.
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            boolean savedStartSmall = prefs.getBoolean("saved_start_small", false);
            logger.debug("[PIP][%s] rememberState enabled, using saved startSmall=%b instead of passed startSmall=%b", 
                        TAG, savedStartSmall, startSmall);
            startSmall = savedStartSmall;
        }
        
        // Full-size dimensions become the base size whether or not the window starts small.
        int[] calculatedSize = calculateWindowDimensionsWithNewLogic(aspectRatio, availableWidth, availableHeight, isPortrait);
        int calculatedWidth = calculatedSize[0];
        int calculatedHeight = calculatedSize[1];

        int initialWidth, initialHeight;
        
        // Small start sizes are fractions of the available area chosen by video shape and screen
        // orientation. Example: 16:9 on a 1080x2400 portrait screen gives width 1040/2 = 520 and
        // height 292; on a 2400x1080 landscape screen it gives height 1000/4 = 250 and width 444.
        if (startSmall) {
            if (aspectRatio < 1.0f) {
                if (!isPortrait) {
                    initialHeight = availableHeight / 2;
                    initialWidth = (int)(initialHeight * aspectRatio);
                } else {
                    initialWidth = availableWidth / 4;
                    initialHeight = (int)(initialWidth / aspectRatio);
                }
            } else {
                if (!isPortrait) {
                    initialHeight = availableHeight / 4;
                    initialWidth = (int)(initialHeight * aspectRatio);
                } else {
                    initialWidth = availableWidth / 2;
                    initialHeight = (int)(initialWidth / aspectRatio);
                }
            }

            // Clamps into the available area while recomputing the other side, so the aspect ratio
            // is preserved.
            if (initialWidth > availableWidth) {
                initialWidth = availableWidth;
                initialHeight = (int)(initialWidth / aspectRatio);
            }
            if (initialHeight > availableHeight) {
                initialHeight = availableHeight;
                initialWidth = (int)(initialHeight * aspectRatio);
            }
        } else {
            initialWidth = calculatedWidth;
            initialHeight = calculatedHeight;
        }

        // A saved size replaces the computed one only when the saved ratio matches within 0.001,
        // so a size saved for another video shape is never reused.
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            int savedWidth = prefs.getInt("saved_width", -1);
            int savedHeight = prefs.getInt("saved_height", -1);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1f);
            
            if (savedWidth > 0 && savedHeight > 0 && savedAspectRatio > 0
                    && Math.abs(savedAspectRatio - aspectRatio) < 0.001f) {
                initialWidth = savedWidth;
                initialHeight = savedHeight;
                logger.debug("[PIP][%s] Restored saved window size: width=%d, height=%d", TAG, initialWidth, initialHeight);
            }
        }

        // At least 1 px keeps the width/height division in the touch listener's ACTION_DOWN from
        // dividing by zero.
        mLayoutParams.width = Math.max(1, initialWidth);
        mLayoutParams.height = Math.max(1, initialHeight);

        // Base stays at full size even when the window starts small, which is how getWindowState
        // and applyUiScaleForWindowSize see it as small.
        mBaseWindowWidth = calculatedWidth;
        mBaseWindowHeight = calculatedHeight;
        
        // When the ratio changed since the saved state, the window is re-attached to the edge it
        // was saved at; otherwise x and y are simply clamped inside the margins.
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1f);
            
            if (savedAspectRatio > 0 && Math.abs(savedAspectRatio - aspectRatio) > 0.001f) {

                int savedWidth = prefs.getInt("saved_width", -1);
                int savedHeight = prefs.getInt("saved_height", -1);
                int savedX = prefs.getInt("saved_x", -1);

                boolean isAtLeftEdge = false;
                boolean isAtRightEdge = false;
                if (savedWidth > 0 && savedX >= 0) {
                    int leftEdgePos = MARGIN_LEFT;
                    // Any saved x from 0 to 25 counts as left-edge, because a value within 5 px of
                    // MARGIN_LEFT counts and negative x was excluded above.
                    isAtLeftEdge = savedX - leftEdgePos <= 5;
                    // Example: screen 1080 and saved width 520 put the right-edge x at 540, so
                    // saved x from 535 to 545 counts as right-edge.
                    int rightEdgePos = screenWidth - savedWidth - MARGIN_RIGHT;
                    isAtRightEdge = Math.abs(savedX - rightEdgePos) <= 5;
                }
                
                if (isAtLeftEdge) {
                    mLayoutParams.x = MARGIN_LEFT;
                    logger.debug("[PIP][%s] Aspect ratio changed, window was at left edge, snapping to left: x=%d", 
                                TAG, mLayoutParams.x);
                } else if (isAtRightEdge) {
                    // Uses the new width so the resized window hugs the right margin.
                    mLayoutParams.x = screenWidth - mLayoutParams.width - MARGIN_RIGHT;
                    logger.debug("[PIP][%s] Aspect ratio changed, window was at right edge, snapping to right: x=%d", 
                                TAG, mLayoutParams.x);
                } else {
                    // If the requested x would push the window outside the margins, it snaps to
                    // the nearer side instead. Example: xPos 900, width 520 and screen 1080 clamp
                    // to 540; distanceToLeft is 880 and distanceToRight is 1060 - 1420 = -360, so
                    // it snaps right to x = 540.
                    int clampedX = Math.max(MARGIN_LEFT, Math.min(xPos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
                    if (clampedX != xPos) {

                        int distanceToLeft = xPos - MARGIN_LEFT;
                        int distanceToRight = maxX - (xPos + mLayoutParams.width);

                        if (distanceToLeft <= distanceToRight) {
                            mLayoutParams.x = MARGIN_LEFT;
                        } else {
                            mLayoutParams.x = screenWidth - mLayoutParams.width - MARGIN_RIGHT;
                        }
                        logger.debug("[PIP][%s] Aspect ratio changed, snapped window to horizontal edge: x=%d", 
                                    TAG, mLayoutParams.x);
                    } else {
                        mLayoutParams.x = xPos;
                    }
                }

                // Vertical position is clamped the same way in every branch, keeping the window
                // between the top and bottom margins.
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(yPos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
            } else {
                mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(xPos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(yPos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
            }
        } else {

            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(xPos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(yPos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        }
        
        // Without overlay permission nothing is added and the views and buttons stay null, so
        // nothing is shown and the gesture and button code never gets wired.
        if (Settings.canDrawOverlays(this)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            mSmallWindowView = inflater.inflate(R.layout.floating_window_layout, null);
            mSmallWindowView.setBackgroundColor(Color.BLACK);
            
            mWindowManager.addView(mSmallWindowView, mLayoutParams);

            // Corner radius of 12 dp converted to pixels with the screen density.
            final float cornerRadius = 12 * getResources().getDisplayMetrics().density;

            // Posted so the outline is installed on a later loop turn, after the view has been
            // added to the window.
            mSmallWindowView.post(new Runnable() {
                @Override
                public void run() {
                    mSmallWindowView.setClipToOutline(true);
                    mSmallWindowView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                        }
                    });
                }
            });

            FrameLayout surfaceContainer = mSmallWindowView.findViewById(R.id.surface_container);
            if (surfaceContainer != null) {
                surfaceContainer.setBackgroundColor(Color.BLACK);

                // Removes the layout's placeholder with id surface_view so the newly built view
                // can take that id.
                View existingSurface = surfaceContainer.findViewById(R.id.surface_view);
                if (existingSurface != null) {
                    surfaceContainer.removeView(existingSurface);
                }

                // TextureView is made non-opaque; because TextureView does not support a
                // background drawable, a separate black view is inserted beneath it at index 0
                // further down.
                if (viewType == 1) {
                    mTextureView = new TextureView(this);
                    mTextureView.setId(R.id.surface_view);
                    mTextureView.setOpaque(false);
                    mVideoView = mTextureView;
                    logger.debug("[PIP][%s] Created TextureView", TAG);
                } else {
                    mSurfaceView = new SurfaceView(this);
                    mSurfaceView.setId(R.id.surface_view);
                    mVideoView = mSurfaceView;

                    try {
                        // Keeps the surface below the window's own content so the overlay controls
                        // draw on top; failures are only logged.
                        mSurfaceView.setZOrderOnTop(false);
                        mSurfaceView.setZOrderMediaOverlay(false);
                    } catch (Throwable t) {

                        logger.warn("[PIP][%s] setZOrder calls failed: %s", TAG, t.getMessage());
                    }
                    logger.debug("[PIP][%s] Created SurfaceView", TAG);
                }

                FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                mVideoView.setLayoutParams(videoLayoutParams);
 
                // Makes the video view take touches so FloatingOnTouchListener receives the whole
                // gesture.
                mVideoView.setClickable(true);
                mVideoView.setFocusableInTouchMode(true);

                if (!(mVideoView instanceof TextureView)) {
                    mVideoView.setBackgroundColor(Color.BLACK);
                }

                if (mVideoView instanceof TextureView) {
                    View backgroundView = new View(this);
                    FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    backgroundView.setLayoutParams(bgParams);
                    backgroundView.setBackgroundColor(Color.BLACK);
                    backgroundView.setClickable(false);
                    surfaceContainer.addView(backgroundView, 0);
                }

                surfaceContainer.addView(mVideoView);

                final float containerRadius = 12 * getResources().getDisplayMetrics().density;
 
                // Runs once after the first layout, removing itself, to clip the container and its
                // children to a rounded rectangle; the size check skips the outline while the
                // container has no area.
                surfaceContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        surfaceContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        surfaceContainer.setClipChildren(true);
                        surfaceContainer.setClipToPadding(true);
                        surfaceContainer.setClipToOutline(true);
                        surfaceContainer.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                if (view.getWidth() > 0 && view.getHeight() > 0) {
                                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), containerRadius);
                                }
                            }
                        });

                        surfaceContainer.invalidate();
                        surfaceContainer.requestLayout();
                    }
                });
                
                // Gestures begin on the video view, which fills the window, so its local
                // coordinates match the window's own.
                mVideoView.setOnTouchListener(new FloatingOnTouchListener());
            }
            
            mPlayBtn = mSmallWindowView.findViewById(R.id.play_btn);
            mPauseBtn = mSmallWindowView.findViewById(R.id.pause_btn);
            mProgressContainer = mSmallWindowView.findViewById(R.id.progress_container);
            mProgressBar = mSmallWindowView.findViewById(R.id.progress_bar);
            mCloseBtn = mSmallWindowView.findViewById(R.id.close_btn);
            mNewWindowBtn = mSmallWindowView.findViewById(R.id.new_window_btn);

            // Controls start hidden and sized for the starting state; the size uses startSmall
            // after any saved override.
            hideControls();
            updateControlSizes(startSmall);

            // Close unregisters the receiver, lets the helper close and report the click, then
            // stopSelf leads to onDestroy removing the overlay.
            mCloseBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Close button clicked", TAG);
                unregisterActivityLaunchReceiver();
                if (mFloatingWindowHelper != null) {
                    mFloatingWindowHelper.closeFloatingWindow(this);
                    mFloatingWindowHelper.onClickFloatingWindowCloseBtn(this);
                }
                stopSelf();
            });
            
            // Play and pause only forward "play" or "pause" to the helper; the shown button
            // changes when the caller reports back through updatePlaybackState.
            mPlayBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Play button clicked", TAG);
                mFloatingWindowHelper.triggerCustomBtnClickEvent(this, "play", null);
                scheduleAutoHide();
            });
            mPauseBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Pause button clicked", TAG);
                mFloatingWindowHelper.triggerCustomBtnClickEvent(this, "pause", null);
                scheduleAutoHide();
            });

            // Restore: if the app is already in the foreground the service just stops; otherwise
            // the retry count resets, the app is launched, and a delayed foreground check is
            // scheduled if that first launch started.
            mNewWindowBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] New window button clicked", TAG);
                mFloatingWindowHelper.onClickFloatingWindowRestoreBtn(this);
                try {
                    if (handleForegroundRestore()) {
                        return;
                    }
                    String launchPackage = getPackageName();
                    mLaunchRetryCount = 0;
                    boolean launched = performLaunchIntent(launchPackage);
                    if (launched) {
                        scheduleLaunchRetryIfNeeded(launchPackage);
                    }
                } catch (Exception e) {
                    logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
                }
                scheduleAutoHide();
            });
        }
    }

    /**
     * Creates and registers the receiver once; while the field is non-null later calls do nothing.
     */
    private void registerActivityLaunchReceiver() {
        if (mActivityLaunchReceiver == null) {
            mActivityLaunchReceiver = new ActivityLaunchReceiver();
            registerReceiverCompat(new IntentFilter(ACTION_STOP_PIP_SERVICE));
            logger.debug("[PIP][%s] ActivityLaunchReceiver registered", TAG);
        }
    }

    /**
     * API 33 and later require an explicit export flag for runtime receivers; the flag is read by
     * reflection from Context, falling back to the inlined constant.
     */
    private void registerReceiverCompat(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Integer notExportedFlag = getContextFlagSafely("RECEIVER_NOT_EXPORTED");
            int flag = notExportedFlag != null ? notExportedFlag : FLAG_FALLBACK_RECEIVER_NOT_EXPORTED;
            registerReceiver(mActivityLaunchReceiver, filter, flag);
        } else {
            registerReceiver(mActivityLaunchReceiver, filter);
        }
    }

    private void unregisterReceiverCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterReceiver(mActivityLaunchReceiver);
        } else {
            unregisterReceiver(mActivityLaunchReceiver);
        }
    }

    /**
     * Reads a public static int field of Context by name, returning null when it does not exist,
     * cannot be read or is not an Integer.
     */
    private Integer getContextFlagSafely(String name) {
        try {

            java.lang.reflect.Field f = Context.class.getField(name);
            Object v = f.get(null);
            if (v instanceof Integer) {
                return (Integer) v;
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return null;
    }

    /**
     * Called from close, foreground restore, the stop broadcast and onDestroy; the field is
     * cleared after a successful unregister, so a later call does nothing, and an
     * IllegalArgumentException from an unregistered receiver is only logged.
     */
    private void unregisterActivityLaunchReceiver() {
        if (mActivityLaunchReceiver != null) {
            try {
                unregisterReceiverCompat();
                mActivityLaunchReceiver = null;
                logger.debug("[PIP][%s] ActivityLaunchReceiver unregistered", TAG);
            } catch (IllegalArgumentException e) {
                logger.error("[PIP][%s] Receiver not registered: %s", TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true after stopping the service when the app's process is already in the foreground,
     * so the caller skips launching; returns false otherwise and changes nothing.
     */
    private boolean handleForegroundRestore() {
        if (!isAppRunningInForeground()) {
            return false;
        }
        logger.debug("[PIP][%s] App is already running in foreground, stopping service", TAG);
        unregisterActivityLaunchReceiver();
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.closeFloatingWindow(this);
        }
        mLaunchRetryCount = 0;
        stopSelf();
        return true;
    }

    /**
     * NEW_TASK is needed to start an activity from a service context and CLEAR_TOP reuses an
     * existing instance; the stop receiver is registered before starting so a broadcast sent by
     * the launched app is caught. Returns false if the package has no launch intent or
     * startActivity throws.
     */
    private boolean performLaunchIntent(String launchPackage) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(launchPackage);
        if (launchIntent == null) {
            logger.error("[PIP][%s] Could not create launch intent for package: %s", TAG, launchPackage);
            return false;
        }
        logger.debug("[PIP][%s] Launching app with intent: %s", TAG, launchIntent);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        registerActivityLaunchReceiver();
        try {
            startActivity(launchIntent);
            if (mFloatingWindowHelper != null) {
                mFloatingWindowHelper.closeFloatingWindow(this);
            }
            return true;
        } catch (Exception e) {
            logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Keeps one pending check: the runnable looks 600 ms later and relaunches while the count is
     * below MAX_LAUNCH_RETRIES; it does not reschedule itself, so with a limit of 1 a click leads
     * to at most two launches.
     */
    private void scheduleLaunchRetryIfNeeded(String launchPackage) {
        if (mHandler == null) {
            return;
        }
        if (mLaunchRetryRunnable != null) {
            mHandler.removeCallbacks(mLaunchRetryRunnable);
        }
        mLaunchRetryRunnable = () -> {
            if (isAppRunningInForeground()) {
                mLaunchRetryCount = 0;
                return;
            }
            if (mLaunchRetryCount < MAX_LAUNCH_RETRIES) {
                mLaunchRetryCount++;
                logger.debug("[PIP][%s] App still in background after launch attempt, retrying (%d/%d)", TAG, mLaunchRetryCount, MAX_LAUNCH_RETRIES);
                performLaunchIntent(launchPackage);
            } else {
                mLaunchRetryCount = 0;
            }
        };
        mHandler.postDelayed(mLaunchRetryRunnable, LAUNCH_RETRY_DELAY_MS);
    }
    
    /**
     * Foreground means a running process whose name equals the package name and whose importance
     * is IMPORTANCE_FOREGROUND; a null ActivityManager or a null process list counts as
     * background.
     */
    private boolean isAppRunningInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        String currentPackageName = getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcesses) {
                if (processInfo.processName.equals(currentPackageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger.debug("[PIP][%s] App is running in foreground: %s", TAG, currentPackageName);
                    return true;
                }
            }
        }
        logger.debug("[PIP][%s] App is not running in foreground: %s", TAG, currentPackageName);
        return false;
    }

    /**
     * Ignores any action other than ACTION_STOP_PIP_SERVICE; on a match it stops the service and
     * unregisters itself.
     */
    private class ActivityLaunchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("[PIP][%s] Received broadcast to stop PIP service", TAG);
            if (ACTION_STOP_PIP_SERVICE.equals(intent.getAction())) {
                stopSelf();
                unregisterActivityLaunchReceiver();
            }
        }
    }

    /**
     * Turns raw touches on the video view into tap, double-tap, drag and pinch; mode tracks the
     * gesture in progress, and the window geometry it edits is the service's shared mLayoutParams.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * Maximum gap in milliseconds between two ACTION_DOWN events for them to count as a double
         * tap.
         */
        private static final long DOUBLE_CLICK_TIME_DELTA = 200;
        private static final int MODE_NONE = 0;
        private static final int MODE_DRAG = 1;
        private static final int MODE_ZOOM = 2;
        
        private int lastX, lastY;
        private int downX, downY;
        /**
         * System touch slop in pixels: movement below it still counts as a tap, and movement above
         * it starts a drag.
         */
        private final int touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        private boolean isDragging = false;
        private boolean isDoubleClickAnimating = false;
        private int mode = MODE_NONE;
        /**
         * Finger spacing at the previous zoom step, so each move scales relative to the last one
         * rather than to the gesture start.
         */
        private float oldDist = 1f;
        private long lastClickTime = 0;

         
        /**
         * Ratio and size captured at ACTION_DOWN; zoom and double-tap derive heights from this
         * ratio so the window keeps its shape.
         */
        private float initialAspectRatio;
        private int initialWidth, initialHeight;

        /**
         * Refreshed at every ACTION_DOWN so limits follow rotation; drawable sizes are the screen
         * minus the margins.
         */
        private int screenWidth, screenHeight;
        private int drawableWidth, drawableHeight;
        private boolean isPortraitScreen;
         
        /**
         * Set when a down was the second tap of a double tap, so its ACTION_UP does not also
         * toggle the controls.
         */
        private boolean justHandledDoubleClick = false;

        /**
         * Remembers that a drag or pinch hid the controls so they reappear when the gesture ends.
         */
        private boolean controlsVisibleBeforeGesture = false;

        private void updateScreenMetrics() {
            int[] screenDims = getScreenDimensions();
            screenWidth = screenDims[0];
            screenHeight = screenDims[1];

            drawableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
            drawableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;

            isPortraitScreen = screenHeight > screenWidth;
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Metrics refresh even during the double-tap animation so the next gesture uses
            // current screen dimensions.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                updateScreenMetrics();

                logger.debug("[PIP][%s] Touch DOWN at (%f, %f)", TAG, event.getX(), event.getY());
            }

            // While the double-tap animation runs every event is consumed and ignored; a down
            // there also sets mode to none, so the rest of that gesture cannot drag or zoom.
            if (isDoubleClickAnimating) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mode = MODE_NONE;
                    logger.debug("[PIP][%s] Touch consumed during double click animation", TAG);
                }
                return true;
            }

            // Masking the action exposes ACTION_POINTER_DOWN and ACTION_POINTER_UP, which carry a
            // pointer index in their upper bits.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastX = downX = (int) event.getRawX();
                    lastY = downY = (int) event.getRawY();
                    mode = MODE_DRAG;
                    initialAspectRatio = (float) mLayoutParams.width / mLayoutParams.height;
                    initialWidth = mLayoutParams.width;
                    initialHeight = mLayoutParams.height;

                    cancelAutoHide();
                    logger.debug("[PIP][%s] ACTION_DOWN: mode=%d, aspectRatio=%f, size=%dx%d", TAG, mode, initialAspectRatio, initialWidth, initialHeight);

                    justHandledDoubleClick = false;
                    
                    // Example: downs at 1000 ms and 1150 ms are 150 ms apart, so the second is a
                    // double tap; lastClickTime then resets to 0 so a third quick tap starts a new
                    // pair. The first tap of a pair still toggles controls on its own ACTION_UP.
                    long clickTime = System.currentTimeMillis();
                    if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                        logger.debug("[PIP][%s] Double tap detected! Time delta: %d ms", TAG, clickTime - lastClickTime);
                        handleDoubleClick(v);
                        justHandledDoubleClick = true;
                        lastClickTime = 0;
                    } else {
                        lastClickTime = clickTime;

                        logger.debug("[PIP][%s] Single tap recorded, waiting for potential double tap", TAG);
                    }
                    break;
                    
                case MotionEvent.ACTION_POINTER_DOWN:

                    justHandledDoubleClick = false;

                    // Pinch starts only when the two fingers are more than 10 px apart, which also
                    // keeps the later newDist / oldDist division away from tiny denominators.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mode = MODE_ZOOM;
                        logger.debug("[PIP][%s] ACTION_POINTER_DOWN: mode=%d, oldDist=%f", TAG, mode, oldDist);

                        if (mControlsVisible) {
                            controlsVisibleBeforeGesture = true;
                            hideControls();
                        }
                    }
                    break;
                    
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture with mode set to none, so after a pinch
                    // the finger left on screen neither drags nor zooms.
                    boolean wasZooming = (mode == MODE_ZOOM);
                    mode = MODE_NONE;

                    if (controlsVisibleBeforeGesture) {
                        controlsVisibleBeforeGesture = false;
                        showControls();
                    }

                    if (isDragging) {
                        isDragging = false;
                        logger.debug("[PIP][%s] Stopped dragging", TAG);

                        // After a drag or pinch the window snaps horizontally to the nearer edge,
                        // and auto-hide restarts if the controls came back.
                        if (event.getPointerCount() == 1 || wasZooming) {
                            animateSnapToEdge(v);

                            if (mControlsVisible) {
                                scheduleAutoHide();
                            }
                        }
                    } else {

                        // A tap needs a single pointer, a real ACTION_UP, no double tap on this
                        // down, and movement below the slop on both axes; it toggles the controls
                        // and reports the click to the helper.
                        if (event.getPointerCount() == 1 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP &&
                                !justHandledDoubleClick) {

                            float deltaX = Math.abs(event.getRawX() - downX);
                            float deltaY = Math.abs(event.getRawY() - downY);
                            if (deltaX < touchSlop && deltaY < touchSlop) {

                                logger.debug("[PIP][%s] Single tap detected, toggling controls", TAG);
                                toggleControlsVisibility();
                                mFloatingWindowHelper.onClickFloatingWindow(FloatingWindowService.this);

                                if (mControlsVisible) {
                                    scheduleAutoHide();
                                }
                            }
                        }
                    }
                    break;
                    
                // Moves act only when the pointer count matches the mode, so a stray second finger
                // during a drag does nothing.
                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_DRAG && event.getPointerCount() == 1) {
                         
                        handleDragMove(v, event);
                    } else if (mode == MODE_ZOOM && event.getPointerCount() == 2) {
                        
                        handleZoomMove(v, event);
                    }
                    break;
            }
            return true;
        }
        
        /**
         * A drag starts once movement since the down exceeds the slop; the window then follows the
         * finger, with y kept inside the margins and x only inside the screen, the margins being
         * restored by the snap on release.
         */
        private void handleDragMove(View v, MotionEvent event) {

            cancelAutoHide();
            
            int newRawX = (int) event.getRawX();
            int newRawY = (int) event.getRawY();
            
            if (!isDragging) {
                int totalDeltaX = Math.abs(newRawX - downX);
                int totalDeltaY = Math.abs(newRawY - downY);
                
                if (totalDeltaX > touchSlop || totalDeltaY > touchSlop) {
                    isDragging = true;
                     
                    justHandledDoubleClick = false;
                    logger.debug("[PIP][%s] Started dragging", TAG);

                    if (mControlsVisible) {
                        controlsVisibleBeforeGesture = true;
                        hideControls();
                    }
                }
            }
            
            if (isDragging) {
                int dx = newRawX - lastX;
                int dy = newRawY - lastY;
                
                mLayoutParams.x += dx;
                mLayoutParams.y += dy;

                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, 
                    screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, 
                    screenWidth - mLayoutParams.width));
                
                try {

                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    }
                } catch (Exception e) {
                    logger.error("[PIP][%s] Error updating view layout during drag: %s", TAG, e.getMessage());
                }
            }
            
            // lastX and lastY update even before the drag starts, so the first drag step moves
            // only by the distance since the previous event, not by the slop already travelled.
            lastX = newRawX;
            lastY = newRawY;
        }
        
        /**
         * Scales the window by the change in finger spacing, clamps the size to limits chosen by
         * video shape and screen orientation, and keeps the pinch midpoint fixed on screen.
         * Example: spacing 200 to 220 gives scale 1.1, so width 520 becomes 572.
         */
        private void handleZoomMove(View v, MotionEvent event) {

            cancelAutoHide();
            
            float newDist = spacing(event);
            if (newDist > 10f) {

                // Midpoint in the video view's own coordinates; because the view fills the window,
                // adding the window origin gives its screen position.
                float centerX = (event.getX(0) + event.getX(1)) / 2;
                float centerY = (event.getY(0) + event.getY(1)) / 2;
                
                float worldCenterX = mLayoutParams.x + centerX;
                float worldCenterY = mLayoutParams.y + centerY;
                
                float scale = newDist / oldDist;

                int oldWidth = mLayoutParams.width;
                int oldHeight = mLayoutParams.height;
                
                int newWidth = (int)(oldWidth * scale);
                int newHeight;

                int minWidth, minHeight, maxWidth, maxHeight;
                
                // Limits: portrait-shaped video on a landscape screen ranges from a third of the
                // drawable height to the full height; on a portrait screen from a quarter to half
                // the drawable width. Landscape-shaped video on a portrait screen ranges from half
                // to the full drawable width, and on a landscape screen from a quarter to half.
                // Example: 16:9 on 1080x2400 ranges from 520x292 to 1040x585.
                if (initialAspectRatio < 1.0f) {
                    if (!isPortraitScreen) {
                        minHeight = drawableHeight / 3;
                        minWidth = (int)(minHeight * initialAspectRatio);
                        
                        maxWidth = (int)(drawableHeight * initialAspectRatio);
                        maxHeight = drawableHeight;
                        
                        if (maxWidth > drawableWidth) {
                            maxWidth = drawableWidth;
                            maxHeight = (int)(drawableWidth / initialAspectRatio);
                        }
                    } else {
                        minWidth = drawableWidth / 4;
                        minHeight = (int)(minWidth / initialAspectRatio);
                        
                        maxWidth = drawableWidth / 2;
                        maxHeight = (int)(maxWidth / initialAspectRatio);
                        
                        if (maxHeight > drawableHeight) {
                            maxHeight = drawableHeight;
                            maxWidth = (int)(drawableHeight * initialAspectRatio);
                        }
                    }
                } else {
                    maxWidth = drawableWidth;
                    
                    if (isPortraitScreen) {
                        minWidth = maxWidth / 2;
                        minHeight = (int)(minWidth / initialAspectRatio);
                        maxHeight = (int)(maxWidth / initialAspectRatio);
                    } else {
                        minWidth = maxWidth / 4;
                        minHeight = (int)(minWidth / initialAspectRatio);
                        
                        maxWidth = maxWidth / 2;
                        maxHeight = (int)(maxWidth / initialAspectRatio);
                        if (maxHeight > drawableHeight) {
                            maxHeight = drawableHeight;
                            maxWidth = (int)(drawableHeight * initialAspectRatio);
                        }
                    }
                }
                
                minWidth = Math.max(1, minWidth);
                minHeight = Math.max(1, minHeight);
                
                // Shrinking clamps to the minimum and growing to the maximum; the final clamp then
                // recomputes height from width alone so the ratio stays exact.
                if (scale < 1.0f) {
                    newWidth = Math.max(minWidth, newWidth);
                    newHeight = (int)(newWidth / initialAspectRatio);
                    if (newHeight < minHeight) {
                        newHeight = minHeight;
                        newWidth = (int)(newHeight * initialAspectRatio);
                    }
                } else {
                    newWidth = Math.min(maxWidth, newWidth);
                    newHeight = (int)(newWidth / initialAspectRatio);
                    if (newHeight > maxHeight) {
                        newHeight = maxHeight;
                        newWidth = (int)(newHeight * initialAspectRatio);
                    }
                }
                
                newWidth = Math.max(minWidth, Math.min(newWidth, maxWidth));
                newHeight = (int)(newWidth / initialAspectRatio);
                
                // Keeps the midpoint under the fingers. Example: window x 100, midpoint 260 px in,
                // width 520 growing to 572 gives x = 360 - 260 * 572 / 520 = 74.
                mLayoutParams.x = (int)(worldCenterX - centerX * newWidth / oldWidth);
                mLayoutParams.y = (int)(worldCenterY - centerY * newHeight / oldHeight);
                mLayoutParams.width = newWidth;
                mLayoutParams.height = newHeight;
                
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, 
                    screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, 
                    screenWidth - mLayoutParams.width));
                
                // The video view gets the window's exact pixel size instead of relying on
                // MATCH_PARENT during the resize.
                if (mVideoView != null) {
                    ViewGroup.LayoutParams videoParams = mVideoView.getLayoutParams();
                    if (videoParams != null) {
                        videoParams.width = mLayoutParams.width;
                        videoParams.height = mLayoutParams.height;
                        mVideoView.setLayoutParams(videoParams);
                    }
                }
                
                if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                    mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                }
                
                oldDist = newDist;

                // Switches the controls to compact or normal size when the width crosses the base
                // width.
                applyUiScaleForWindowSize();
            }
            // Marks the gesture as moved so ACTION_UP snaps to an edge instead of treating it as a
            // tap.
            isDragging = true;
        }
        
        /**
         * Euclidean distance between the first two pointers in view coordinates, or 0 with fewer
         * than two pointers.
         */
        private float spacing(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return 0;
            }
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        
        /**
         * Toggles between a small and a large size for the captured ratio: above the midpoint
         * between the two sizes it shrinks, otherwise it grows, then animates there while keeping
         * the corner nearest the screen edges in place. Example: 16:9 on 1080x2400 gives large
         * 1040x585 and small 520x292, thresholds 780 and 438, so a 520x292 window grows.
         */
        private void handleDoubleClick(View v) {
            logger.debug("[PIP][%s] Double tap detected, resizing window", TAG);
            isDoubleClickAnimating = true;

            cancelAutoHide();

            final int originX = mLayoutParams.x;
            final int originY = mLayoutParams.y;
            final int originHeight = mLayoutParams.height;
            final int originWidth = mLayoutParams.width;
             
            int maxWidth, maxHeight, smallWidth, smallHeight;

            if (initialAspectRatio < 1.0f) {

                if (!isPortraitScreen) {

                    maxHeight = drawableHeight;
                    maxWidth = (int)(maxHeight * initialAspectRatio);
                     
                    smallHeight = maxHeight / 2;
                    smallWidth = (int)(smallHeight * initialAspectRatio);
                } else {

                    maxWidth = drawableWidth / 2;
                    maxHeight = (int)(maxWidth / initialAspectRatio);

                    smallWidth = drawableWidth / 4;
                    smallHeight = (int)(smallWidth / initialAspectRatio);
                }
            } else {

                if (!isPortraitScreen) {

                    maxHeight = drawableHeight / 2;
                    maxWidth = (int)(maxHeight * initialAspectRatio);

                    smallHeight = drawableHeight / 4;
                    smallWidth = (int)(smallHeight * initialAspectRatio);
                } else {

                    maxWidth = drawableWidth;
                    maxHeight = (int)(maxWidth / initialAspectRatio);

                    smallWidth = drawableWidth / 2;
                    smallHeight = (int)(smallWidth / initialAspectRatio);
                }
            }

            // Both sizes are clamped into the drawable area, each time recomputing the other side
            // from the ratio.
            if (maxWidth > drawableWidth) {
                maxWidth = drawableWidth;
                maxHeight = (int)(maxWidth / initialAspectRatio);
            }
            if (maxHeight > drawableHeight) {
                maxHeight = drawableHeight;
                maxWidth = (int)(maxHeight * initialAspectRatio);
            }

            if (smallWidth > drawableWidth) {
                smallWidth = drawableWidth;
                smallHeight = (int)(smallWidth / initialAspectRatio);
            }
            if (smallHeight > drawableHeight) {
                smallHeight = drawableHeight;
                smallWidth = (int)(smallHeight * initialAspectRatio);
            }

            final int threshold = (maxWidth + smallWidth) / 2;
            final int thresholdHeight = (maxHeight + smallHeight) / 2;
            
            int targetWidth, targetHeight;

            if (originWidth > threshold || originHeight > thresholdHeight) {
                targetWidth = smallWidth;
                targetHeight = smallHeight;
            } else {
                targetWidth = maxWidth;
                targetHeight = maxHeight;
            }

            if (targetWidth > drawableWidth) {
                targetWidth = drawableWidth;
                targetHeight = (int)(targetWidth / initialAspectRatio);
            }
            if (targetHeight > drawableHeight) {
                targetHeight = drawableHeight;
                targetWidth = (int)(targetHeight * initialAspectRatio);
            }

            targetWidth = Math.max(1, targetWidth);
            targetHeight = Math.max(1, targetHeight);

            logger.debug("[PIP][%s] handleDoubleClick: aspectRatio=%f, isPortrait=%b, currentSize=%dx%d, maxSize=%dx%d, smallSize=%dx%d, targetSize=%dx%d", 
                        TAG, initialAspectRatio, isPortraitScreen, originWidth, originHeight, maxWidth, maxHeight, smallWidth, smallHeight, targetWidth, targetHeight);

            int newWidth = targetWidth;
            int newHeight = targetHeight;

            int originRight = originX + originWidth;
            int originBottom = originY + originHeight;
            int availableHeightAbove = originY - MARGIN_TOP;
            int availableHeightBelow = screenHeight - MARGIN_BOTTOM - originBottom;

            // Keep the corner nearest to the screen edges fixed while resizing
            boolean anchorLeft = originX - MARGIN_LEFT <= screenWidth - MARGIN_RIGHT - originRight;
            // Example: a 520-wide window at x 540 on a 1080 screen has 520 px free on the left and
            // 0 on the right, so it anchors right and grows to x = 1060 - 1040 = 20.
            boolean anchorTop = availableHeightAbove <= availableHeightBelow;

            int targetX = anchorLeft ? originX : originRight - newWidth;
            int targetY = anchorTop ? originY : originBottom - newHeight;

            int boundaryMaxRightX = screenWidth - newWidth - MARGIN_RIGHT;
            targetX = Math.max(MARGIN_LEFT, Math.min(targetX, boundaryMaxRightX));
            targetY = Math.max(MARGIN_TOP, Math.min(targetY, screenHeight - newHeight - MARGIN_BOTTOM));

            final int finalX = targetX;
            final int finalY = targetY;
            final int finalWidth = newWidth;
            final int finalHeight = newHeight;

            // A 200 ms animation interpolates position and size together, resizing the window and
            // the video view on each frame; touches are ignored until it ends.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                mLayoutParams.x = originX + (int) ((finalX - originX) * progress);
                mLayoutParams.y = originY + (int) ((finalY - originY) * progress);
                mLayoutParams.width = originWidth + (int) ((finalWidth - originWidth) * progress);
                mLayoutParams.height = originHeight + (int) ((finalHeight - originHeight) * progress);
                if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                    mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    if (mVideoView != null) {
                        ViewGroup.LayoutParams videoParams = mVideoView.getLayoutParams();
                        if (videoParams != null) {
                            videoParams.width = mLayoutParams.width;
                            videoParams.height = mLayoutParams.height;
                            mVideoView.setLayoutParams(videoParams);
                        }
                    }
                }

                applyUiScaleForWindowSize();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isDoubleClickAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end writes the exact targets once more, clears the animation flag and
                    // then reports the resize.
                    isDoubleClickAnimating = false;
                    mLayoutParams.x = finalX;
                    mLayoutParams.y = finalY;
                    mLayoutParams.width = finalWidth;
                    mLayoutParams.height = finalHeight;
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                        if (mVideoView != null) {
                            ViewGroup.LayoutParams videoParams = mVideoView.getLayoutParams();
                            if (videoParams != null) {
                                videoParams.width = finalWidth;
                                videoParams.height = finalHeight;
                                mVideoView.setLayoutParams(videoParams);
                                mVideoView.requestLayout();
                            }
                        }
                    }
                    
                    if (mFloatingWindowHelper != null) {
                        // Counts as scaling up when either dimension grew; the helper receives the
                        // old and new sizes.
                        boolean isScaleUp = finalWidth > originWidth || finalHeight > originHeight;
                        mFloatingWindowHelper.onFloatingWindowScale(
                            FloatingWindowService.this, 
                            isScaleUp, 
                            originWidth, 
                            originHeight, 
                            finalWidth, 
                            finalHeight
                        );
                    }

                    if (mControlsVisible) {
                        scheduleAutoHide();
                    }
                }
            });
            animator.start();
        }

        /**
         * Slides the window horizontally to the margin on the side holding its centre, in 200 ms.
         * Example: screen 1080, width 520, x 300 gives a centre of 560, which is at least 540, so
         * the target is 540; nothing runs if x already equals the target.
         */
        private void animateSnapToEdge(final View v) {
            int width = mLayoutParams.width;
            int startX = mLayoutParams.x;
            int middle = width / 2 + startX;
            final int targetX;
            if (middle >= screenWidth / 2) {
                targetX = screenWidth - width - MARGIN_RIGHT;
            } else {
                targetX = MARGIN_LEFT;
            }
            if (startX == targetX) {
                return;
            }
            ValueAnimator animator = ValueAnimator.ofInt(startX, targetX);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                mLayoutParams.x = (Integer) animation.getAnimatedValue();
                // Each frame keeps the window inside the raw screen width, and a detach error
                // cancels the animation instead of repeating on every frame.
                if (mLayoutParams.x < 0) {
                    mLayoutParams.x = 0;
                }
                if (mLayoutParams.x + width > screenWidth) {
                    mLayoutParams.x = screenWidth - width;
                }
                try {
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    }
                } catch (IllegalArgumentException e) {
                    logger.warn("[PIP][%s] animateSnapToEdge: View not attached? %s", TAG, e.getMessage());
                    if (animation.isRunning()) {
                        animation.cancel();
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example dp(20) at density
     * 2.75 gives 55.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Applies one of two control size sets; each icon size is its container minus twice its
     * padding: 20 - 10 = 10 dp or 40 - 20 = 20 dp for close and restore, and 28 - 12 = 16 dp or 50
     * - 20 = 30 dp for play and pause.
     */
    private void updateControlSizes(boolean small) {
        mSmallUi = small;

        int buttonSize = small ? dp(20) : dp(40);

        int innerPadding = small ? dp(5) : dp(10);
        int playContainer = small ? dp(28) : dp(50);
        int playInnerPadding = small ? dp(6) : dp(10);
        int progressHeight = small ? dp(2) : dp(4);

        int innerIconSize = buttonSize - innerPadding * 2;
        int playIconSize = playContainer - playInnerPadding * 2;

        if (mCloseBtn != null) {
            ViewGroup.LayoutParams lp = mCloseBtn.getLayoutParams();
            if (lp != null) {
                lp.width = buttonSize;
                lp.height = buttonSize;
                mCloseBtn.setLayoutParams(lp);
            }
            mCloseBtn.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

            scaleButtonIcon(mCloseBtn, innerIconSize);
        }

        if (mNewWindowBtn != null) {
            ViewGroup.LayoutParams lp = mNewWindowBtn.getLayoutParams();
            if (lp != null) {
                lp.width = buttonSize;
                lp.height = buttonSize;
                mNewWindowBtn.setLayoutParams(lp);
            }
            mNewWindowBtn.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

            scaleButtonIcon(mNewWindowBtn, innerIconSize);
        }

        // Play and pause get only minimum sizes and padding; their layout params are left as the
        // layout defines them.
        if (mPlayBtn != null) {
            mPlayBtn.setMinimumWidth(playContainer);
            mPlayBtn.setMinimumHeight(playContainer);
            mPlayBtn.setPadding(playInnerPadding, playInnerPadding, playInnerPadding, playInnerPadding);

            scaleButtonIcon(mPlayBtn, playIconSize);
        }
        if (mPauseBtn != null) {
            mPauseBtn.setMinimumWidth(playContainer);
            mPauseBtn.setMinimumHeight(playContainer);
            mPauseBtn.setPadding(playInnerPadding, playInnerPadding, playInnerPadding, playInnerPadding);

            scaleButtonIcon(mPauseBtn, playIconSize);
        }

        // The progress bar is looked up inside its container and set to 2 dp when small and 4 dp
        // otherwise.
        if (mProgressContainer != null) {
            View bar = mProgressContainer.findViewById(R.id.progress_bar);
            if (bar != null) {
                ViewGroup.LayoutParams lp = bar.getLayoutParams();
                if (lp != null) {
                    lp.height = progressHeight;
                    bar.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Wraps the button's mutated drawable so it reports targetIconSize as its intrinsic size; with
     * ScaleType.CENTER the ImageView draws it at that size, centred, instead of scaling to the
     * view. Non-ImageButton views and empty buttons are left untouched.
     */
    private void scaleButtonIcon(View button, int targetIconSize) {
        if (button == null) return;
        if (button instanceof ImageButton) {
            ImageButton imageButton = (ImageButton) button;
            Drawable drawable = imageButton.getDrawable();
            if (drawable != null) {

                Drawable wrappedDrawable = new DrawableWrapper(drawable.mutate()) {
                    @Override
                    public int getIntrinsicWidth() {
                        return targetIconSize;
                    }
                    
                    @Override
                    public int getIntrinsicHeight() {
                        return targetIconSize;
                    }
                    
                    @Override
                    public void setBounds(int left, int top, int right, int bottom) {
                        super.setBounds(left, top, right, bottom);
                    }
                };

                imageButton.setImageDrawable(wrappedDrawable);
                imageButton.setScaleType(ImageView.ScaleType.CENTER);

                imageButton.setAdjustViewBounds(false);
            }
        }
    }

    /**
     * Does nothing until a base width exists; otherwise resizes the controls only when the
     * small/large state implied by the current width differs from mSmallUi.
     */
    private void applyUiScaleForWindowSize() {
        if (mBaseWindowWidth <= 0) return;
        boolean nowSmall = mLayoutParams.width < mBaseWindowWidth;
        if (nowSmall != mSmallUi) {
            updateControlSizes(nowSmall);
        }
    }

    private int[] calculateWindowDimensions(float aspectRatio, int availableWidth, int availableHeight, boolean isPortrait) {
        int baseSide = isPortrait ? availableWidth : availableHeight;
        int initialWidth = availableWidth;
        int initialHeight = availableHeight;

        if (aspectRatio >= 1.0f) {
            int derivedHeight = (int)(baseSide / aspectRatio);
            if (isPortrait && baseSide > availableWidth) {
                derivedHeight = (int)(availableWidth / aspectRatio);
            } else {
                initialWidth = baseSide;
            }
            if (!isPortrait && derivedHeight > availableHeight) {
                initialWidth = (int)(availableHeight * aspectRatio);
            } else {
                initialHeight = derivedHeight;
            }
        } else {
            int derivedWidth = (int)(baseSide * aspectRatio);
            if (!isPortrait && baseSide > availableHeight) {
                derivedWidth = (int)(availableHeight * aspectRatio);
            } else {
                initialHeight = baseSide;
            }
            if (isPortrait && derivedWidth > availableWidth) {
                initialHeight = (int)(availableWidth / aspectRatio);
            } else {
                initialWidth = derivedWidth;
            }
        }
        
        logger.debug("[PIP][%s] calculateWindowDimensionsWithNewLogic result: width=%d, height=%d", TAG, initialWidth, initialHeight);
        return new int[]{initialWidth, initialHeight};
    }

    /**
     * Full-size rules: portrait-shaped video fills the height on a landscape screen and half the
     * width on a portrait one; landscape-shaped video fills half the height on a landscape screen
     * and the full width on a portrait one, each clamped to the other axis. Example: 16:9 on
     * 2400x1080 gives 888x500, and 9:16 on 1080x2400 gives 520x924.
     */
    private int[] calculateWindowDimensionsWithNewLogic(float aspectRatio, int availableWidth, int availableHeight, boolean isPortrait) {
        int initialWidth, initialHeight;
        logger.debug("[PIP][%s] calculateWindowDimensionsWithNewLogic: aspectRatio=%f, isPortrait=%b", TAG, aspectRatio, isPortrait);
        
        if (aspectRatio < 1.0f) {
            if (!isPortrait) {
                 
                initialHeight = availableHeight;
                initialWidth = (int)(initialHeight * aspectRatio);

                if (initialWidth > availableWidth) {
                    initialWidth = availableWidth;
                    initialHeight = (int)(initialWidth / aspectRatio);
                }
            } else {
                 
                initialWidth = availableWidth / 2;
                initialHeight = (int)(initialWidth / aspectRatio);

                if (initialHeight > availableHeight) {
                    initialHeight = availableHeight;
                    initialWidth = (int)(initialHeight * aspectRatio);
                }
            }
        } else {
            if (!isPortrait) {
                 
                initialHeight = availableHeight / 2;
                initialWidth = (int)(initialHeight * aspectRatio);

                if (initialWidth > availableWidth) {
                    initialWidth = availableWidth;
                    initialHeight = (int)(initialWidth / aspectRatio);
                }
            } else {
                 
                initialWidth = availableWidth;
                initialHeight = (int)(initialWidth / aspectRatio);

                if (initialHeight > availableHeight) {
                    initialHeight = availableHeight;
                    initialWidth = (int)(initialHeight * aspectRatio);
                }
            }
        }

        return new int[]{initialWidth, initialHeight};
    }

    /**
     * With both coordinates given it clamps the new position inside the margins; otherwise it
     * re-clamps the current position for the new size.
     */
    private void updateWindowPosition(int screenWidth, int screenHeight, Integer xPos, Integer yPos) {
        if (xPos != null && yPos != null) {

            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(xPos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(yPos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        } else {

            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        }
    }

    /**
     * Copies the window's pixel size onto the video view and requests a layout.
     */
    private void updateVideoViewLayout() {
        if (mVideoView != null) {
            ViewGroup.LayoutParams videoParams = mVideoView.getLayoutParams();
            if (videoParams != null) {
                videoParams.width = mLayoutParams.width;
                videoParams.height = mLayoutParams.height;
                mVideoView.setLayoutParams(videoParams);
                mVideoView.requestLayout();
            }
        }
    }

    public void updateWindowConfig(float aspectRatio) {
        updateWindowConfigInternal(aspectRatio, null, null);
    }

    public void updateWindowConfig(float aspectRatio, int xPos, int yPos) {
        updateWindowConfigInternal(aspectRatio, xPos, yPos);
    }

    /**
     * Needs initUI to have added the window, otherwise it logs and returns. The work is posted to
     * the main thread; a window that was small stays small at the new ratio, the base size is
     * replaced, and then position, layout and controls are refreshed.
     */
    private void updateWindowConfigInternal(float aspectRatio, Integer xPos, Integer yPos) {
        if (mWindowManager == null || mLayoutParams == null || mSmallWindowView == null) {
            logger.error("[PIP][%s] updateWindowConfig: Window not initialized", TAG);
            return;
        }

        mHandler.post(() -> {
            try {

                int[] screenDims = getScreenDimensions();
                final int screenWidth = screenDims[0];
                final int screenHeight = screenDims[1];
                final int availableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
                final int availableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
                final boolean isPortrait = screenHeight > screenWidth;

                int[] calculatedSize = calculateWindowDimensionsWithNewLogic(aspectRatio, availableWidth, availableHeight, isPortrait);
                int calculatedWidth = calculatedSize[0];
                int calculatedHeight = calculatedSize[1];

                // Small-ness is judged against the old base before it is replaced below. Example:
                // old base 1040 and current width 520 mean small, so a new 9:16 ratio on a
                // portrait screen yields 260x462 instead of 520x924.
                boolean isSmallWindow = (mBaseWindowWidth > 0 && mLayoutParams.width < mBaseWindowWidth);
                
                int newWidth, newHeight;
                
                if (isSmallWindow) {

                    int smallWidth, smallHeight;
                    if (aspectRatio < 1.0f) {
                        if (!isPortrait) {
                            smallHeight = availableHeight / 2;
                            smallWidth = (int)(smallHeight * aspectRatio);
                        } else {
                            smallWidth = availableWidth / 4;
                            smallHeight = (int)(smallWidth / aspectRatio);
                        }
                    } else {
                        if (!isPortrait) {
                            smallHeight = availableHeight / 4;
                            smallWidth = (int)(smallHeight * aspectRatio);
                        } else {
                            smallWidth = availableWidth / 2;
                            smallHeight = (int)(smallWidth / aspectRatio);
                        }
                    }

                    if (smallWidth > availableWidth) {
                        smallWidth = availableWidth;
                        smallHeight = (int)(smallWidth / aspectRatio);
                    }
                    if (smallHeight > availableHeight) {
                        smallHeight = availableHeight;
                        smallWidth = (int)(smallHeight * aspectRatio);
                    }
                    
                    newWidth = smallWidth;
                    newHeight = smallHeight;
                    logger.debug("[PIP][%s] Window is in small state, keeping small size: width=%d, height=%d", TAG, newWidth, newHeight);
                } else {

                    newWidth = calculatedWidth;
                    newHeight = calculatedHeight;
                }

                mBaseWindowWidth = calculatedWidth;
                mBaseWindowHeight = calculatedHeight;
 
                mLayoutParams.width = Math.max(1, newWidth);
                mLayoutParams.height = Math.max(1, newHeight);
                
                updateWindowPosition(screenWidth, screenHeight, xPos, yPos);
                mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                updateVideoViewLayout();
                updateControlSizes(isSmallWindow);
                applyUiScaleForWindowSize();

                // The log label shows whether the call included a position.
                String configType = (xPos != null && yPos != null) ? "config" : "aspect ratio";
                logger.debug("[PIP][%s] Window %s updated: aspectRatio=%f, x=%d, y=%d, width=%d, height=%d", 
                            TAG, configType, aspectRatio, mLayoutParams.x, mLayoutParams.y, mLayoutParams.width, mLayoutParams.height);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error updating window config: %s", TAG, e.getMessage());
            }
        });
    }
}
