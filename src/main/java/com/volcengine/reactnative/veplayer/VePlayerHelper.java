/*
 * Static helpers used alongside the player engine: attaching a TTVideoEngine to the surface of a
 * player view, keeping engines in a key-to-engine map, submitting preload items to the engine,
 * fixing the resolution of preload items and building ABR configs. The map is class-wide state
 * shared by setPlayer, getPlayer and removePlayer. The resolution helpers follow the same
 * Auto-versus-fixed rule as the preload factory, but take the resolution and startup config as
 * arguments instead of reading stored defaults.
 */
package com.volcengine.reactnative.veplayer;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.ss.ttvideoengine.PreloaderURLItem;
import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.abr.TTVideoABRConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStartupConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStrategy;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.util.HashMap;

public class VePlayerHelper {

    /**
     * Keyed by caller-chosen strings; putting an existing key replaces its engine, and getPlayer
     * returns null for keys never set or already removed.
     */
    private static final HashMap<String, TTVideoEngine> playerMap;
    private static final String TAG = "VePlayerHelper";

    static {
        playerMap = new HashMap<>();
    }

    /**
     * subView must be a View whose parent is a VeplayerView; a null or non-View argument returns
     * without binding, and the engine is stored on the parent before any surface is attached.
     */
    public static void engineBindView(TTVideoEngine ttVideoEngine, Object subView) {
        if (subView == null || !(subView instanceof View)) {
            return;
        }
        VeplayerView playerView = (VeplayerView) ((View) subView).getParent();
        playerView.setPlayerEngine(ttVideoEngine);
        // Chooses how the engine renders from the view's declared kind; any other value binds the
        // engine to the view but attaches no surface.
        switch (playerView.viewKind) {
            case "TextureView":
                // The availability check runs only when the child really is a TextureView; the
                // surface texture itself is always taken from the parent view.
                if (playerView.subView instanceof TextureView) {
                    TextureView textureView = (TextureView) playerView.subView;
                    if (!textureView.isAvailable()) {
                        Log.e(TAG, "TextureView is not available, cannot set surface");
                        // These checks throw rather than return, so the caller learns why no
                        // surface was attached.
                        throw new IllegalStateException("TextureView is not available, cannot set surface");
                    }
                }
                SurfaceTexture surfaceTexture = playerView.getSurfaceTexture();
                if(surfaceTexture == null) {
                    Log.e(TAG, "SurfaceTexture is null, cannot set surface");
                    throw new IllegalStateException("SurfaceTexture is null, cannot set surface");
                }
                // SurfaceTexture.isReleased exists only from API 26, so older devices skip this
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (surfaceTexture.isReleased()) {
                        Log.e(TAG, "SurfaceTexture is released, cannot set surface");
                        throw new IllegalStateException("SurfaceTexture is released, cannot set surface");
                    }
                }
                // A new Surface is wrapped around the texture on every bind; an exception from
                // setSurface is logged and not rethrown.
                Surface surface = new Surface(surfaceTexture);
                try {
                    ttVideoEngine.setSurface(surface);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to setSurface for ttVideoEngine: " + e.getMessage());
                }
                break;
            case "SurfaceView":
                // For a SurfaceView the engine receives the holder instead of a Surface.
                SurfaceHolder surfaceHolder = ((SurfaceView) (playerView.subView)).getHolder();
                ttVideoEngine.setSurfaceHolder(surfaceHolder);
                break;
        }
    }

    public static boolean viewHasRegister(String viewId) {
        // True when VolcViewManager can find a view with this id.
        return VolcViewManager.getViewById(viewId) != null;
    }

    public static void setPlayer(String key, TTVideoEngine player) {
        VePlayerHelper.playerMap.put(key, player);
    }

    public static void removePlayer(String key) {
        VePlayerHelper.playerMap.remove(key);
    }

    public static TTVideoEngine getPlayer(String key) {
        return VePlayerHelper.playerMap.get(key);
    }

    /**
     * Each of the three addTask helpers passes its item straight to TTVideoEngine's static
     * addTask.
     */
    public static void addTaskByVidItem(PreloaderVidItem vidItem) {
        TTVideoEngine.addTask(vidItem);
    }

    public static void addTaskByUrlItem(PreloaderURLItem urlItem) {
        TTVideoEngine.addTask(urlItem);
    }

    public static void addTaskByVideoModelItem(PreloaderVideoModelItem videoModelItem) {
        TTVideoEngine.addTask(videoModelItem);
    }

    //use this method to set the resolution of the PreloaderVidItem,which can set config
    public static void setPreloaderVidItemResolution(PreloaderVidItem preloaderVidItem, Resolution resolution, TTVideoABRStartupConfig preloadABRConfig) {
        // A null item or resolution does nothing, leaving the item as it was.
        if (preloaderVidItem == null || resolution == null) {
            return;
        }
        // Resolution is set once the fetched video model arrives; a null model or any error leaves
        // mResolution unchanged.
        preloaderVidItem.setFetchEndListener((videoModel, error) -> {
            if (videoModel == null || error != null) {
                return;
            }
            // Auto plus a config lets preloadSelect pick from the model; Auto without a config, or
            // any fixed level, is stored as given.
            if (resolution == Resolution.Auto && preloadABRConfig != null) {
                preloaderVidItem.mResolution = TTVideoABRStrategy.preloadSelect(videoModel,
                        preloadABRConfig);
            } else {
                preloaderVidItem.mResolution = resolution;
            }
        });
    }

    //use this method to set the resolution of the PreloaderVideoModelItem,which can set config
    public static void setPreloaderVideoModelItemResolution(PreloaderVideoModelItem preloaderVideoModelItem, Resolution resolution, TTVideoABRStartupConfig preloadABRConfig) {
        if (preloaderVideoModelItem == null || resolution == null) {
            return;
        }
        // The item already carries its model, so selection runs immediately on mVideoModel.
        if (resolution == Resolution.Auto && preloadABRConfig != null) {
            preloaderVideoModelItem.mResolution = TTVideoABRStrategy.preloadSelect(preloaderVideoModelItem.mVideoModel,
                    preloadABRConfig);
        } else {
            preloaderVideoModelItem.mResolution = resolution;
        }
    }

    public static TTVideoABRStartupConfig createStartupConfig(
        Resolution defaultResolution,
        Resolution wifiMaxResolution,
        Resolution mobileMaxResolution,
        int screenWidth,
        int screenHeight,
        int displayWidth,
        int displayHeight,
        Resolution userSelectedResolution,
        TTVideoABRStartupConfig.TTVideoABRStartupResolutionListener listener){
        // Each null or zero argument keeps the config's own initial value, e.g. screenWidth 0
        // leaves it untouched while 1080 overrides it; the listener is stored only when non-null.
        TTVideoABRStartupConfig config = new TTVideoABRStartupConfig();
        if(defaultResolution != null){
            config.defaultResolution = defaultResolution;
        }
        if(wifiMaxResolution != null){
            config.wifiMaxResolution = wifiMaxResolution;
        }
        if(mobileMaxResolution != null){
            config.mobileMaxResolution = mobileMaxResolution;
        }
        if(screenWidth != 0){
            config.screenWidth = screenWidth;
        }
        if(screenHeight != 0){
            config.screenHeight = screenHeight;
        }
        if(displayWidth != 0){
            config.displayWidth = displayWidth;
        }
        if(displayHeight != 0){
            config.displayHeight = displayHeight;
        }
        if(userSelectedResolution != null){
            config.userSelectedResolution = userSelectedResolution;
        }
        if(listener != null){
            config.mListener = listener;
        }
        return config;
    }
    public static TTVideoABRConfig createABRConfig(
        Resolution defaultResolution,
        Resolution wifiMaxResolution,
        Resolution mobileMaxResolution,
        int screenWidth,
        int screenHeight,
        int displayWidth,
        int displayHeight){
        // Same null-and-zero rules as createStartupConfig, without a user-selected resolution or
        // listener.
        TTVideoABRConfig config = new TTVideoABRConfig();
        if(defaultResolution != null){
            config.defaultResolution = defaultResolution;
        }

        if(wifiMaxResolution != null){
            config.wifiMaxResolution = wifiMaxResolution;
        }
        if(mobileMaxResolution != null){
            config.mobileMaxResolution = mobileMaxResolution;
        }
        if(screenWidth != 0){
            config.screenWidth = screenWidth;
        }
        if(screenHeight != 0){
            config.screenHeight = screenHeight;
        }
        if(displayWidth != 0){
            config.displayWidth = displayWidth;
        }
        if(displayHeight != 0){
            config.displayHeight = displayHeight;
        }
        return config;
    }
}
