/*
 * Fans out one TTVideoEngine's callbacks to many observers. setupPlayer installs this object as
 * the engine's callback, info listener and video-info listener, and each incoming call goes to
 * every observer registered for that interface. Observers live in three thread-safe maps keyed by
 * an id the caller chooses, so adding with an existing id replaces the earlier observer, and
 * removeObserver clears an id from all three maps at once. Every forward goes through
 * postToMainThread, so observers run on the main thread whatever thread the engine calls from.
 */
package com.volcengine.reactnative.veplayer.events;

import android.os.Handler;
import android.os.Looper;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.VideoEngineCallback;
import com.ss.ttvideoengine.VideoEngineInfoListener;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.model.VideoModel;

import java.util.concurrent.ConcurrentHashMap;

public class PlayerMultiObserver
  implements VideoEngineCallback, VideoEngineInfoListener, VideoInfoListener {

    private TTVideoEngine player;

    // Callbacks
    private final ConcurrentHashMap<String, VideoEngineCallback> callbackObservers
      = new ConcurrentHashMap<>();

    // Infos
    private final ConcurrentHashMap<String, VideoEngineInfoListener> infoObservers
      = new ConcurrentHashMap<>();

    // Video
    private final ConcurrentHashMap<String, VideoInfoListener> videoInfoObservers
      = new ConcurrentHashMap<>();

    /**
     * Replaces whatever callback and listeners the engine had before. Observers can be added
     * before or after this call, since dispatch reads the maps at event time.
     */
    public void setupPlayer(TTVideoEngine player) {
        this.player = player;
        player.setVideoEngineCallback(this);
        player.setVideoEngineInfoListener(this);
        player.setVideoInfoListener(this);
    }

    /**
     * Each map is separate, so one id can hold a callback, an info listener and a video-info
     * listener together. ConcurrentHashMap throws NullPointerException for a null id or a null
     * observer.
     */
    public void addObserverForCallback(String id, VideoEngineCallback callback) {
        callbackObservers.put(id, callback);
    }

    public void addObserverForInfo(String id, VideoEngineInfoListener listener) {
        infoObservers.put(id, listener);
    }

    public void addObserverForVideoInfo(String id, VideoInfoListener listener) {
        videoInfoObservers.put(id, listener);
    }


    /**
     * Ids that are absent are ignored.
     */
    public void removeObserver(String id) {
        callbackObservers.remove(id);
        infoObservers.remove(id);
        videoInfoObservers.remove(id);
    }

    public void clearObservers() {
        callbackObservers.clear();
        infoObservers.clear();
        videoInfoObservers.clear();
    }

    // VideoEngineCallback

    @Override
    public void onPlaybackStateChanged(TTVideoEngine engine, int stateNum) {
        // Iterating values() is weakly consistent, so an observer added or removed during a
        // dispatch may or may not be called. Each observer gets its own task, with the arguments
        // captured at call time.
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onPlaybackStateChanged(engine, stateNum));
        }
    }

    @Override
    public void onLoadStateChanged(TTVideoEngine engine, int loadStateNum) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onLoadStateChanged(engine, loadStateNum));
        }
    }

    @Override
    public void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onVideoSizeChanged(engine, width, height));
        }
    }

    @Override
    public void onVideoStreamBitrateChanged(Resolution resolution, int bitrate) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onVideoStreamBitrateChanged(resolution, bitrate));
        }
    }

    @Override
    public void onBufferingUpdate(TTVideoEngine engine, int percent) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onBufferingUpdate(engine, percent));
        }
    }

    @Override
    public void onPrepare(TTVideoEngine engine) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onPrepare(engine));
        }
    }

    @Override
    public void onPrepared(TTVideoEngine engine) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onPrepared(engine));
        }
    }

    @Override
    public void onRenderStart(TTVideoEngine engine) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onRenderStart(engine));
        }
    }

    @Override
    public void onReadyForDisplay(TTVideoEngine engine) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onReadyForDisplay(engine));
        }
    }

    @Override
    public void onCompletion(TTVideoEngine engine) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onCompletion(engine));
        }
    }

    @Override
    public void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int currentPlaybackTime) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onCurrentPlaybackTimeUpdate(engine, currentPlaybackTime));
        }
    }

    @Override
    public void onError(com.ss.ttvideoengine.utils.Error error) {
        for (VideoEngineCallback cb : callbackObservers.values()) {
            postToMainThread(() -> cb.onError(error));
        }
    }

    // VideoEngineInfoListener

    @Override
    public void onVideoEngineInfos(VideoEngineInfos infos) {
        for (VideoEngineInfoListener listener : infoObservers.values()) {
            postToMainThread(() -> listener.onVideoEngineInfos(infos));
        }
    }

    // VideoInfoListener

    @Override
    public boolean onFetchedVideoInfo(VideoModel videoModel) {
        // Always returns false, whatever the observers would return, because their calls may run
        // later on the main thread and their results are not collected.
        for (VideoInfoListener listener : videoInfoObservers.values()) {
            postToMainThread(() -> listener.onFetchedVideoInfo(videoModel));
        }
        return false;
    }

    /**
     * 通用的主线程投递方法
     */
    private void postToMainThread(Runnable action) {
        // On the main thread the action runs at once, inside the engine's call. Otherwise a new
        // Handler posts it to the main looper's queue, where tasks from one thread run in the
        // order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
