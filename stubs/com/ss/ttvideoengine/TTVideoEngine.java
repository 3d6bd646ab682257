// Stand-in for the video engine SDK's player, TTVideoEngine (com.ss.ttvideoengine): keeps the
// options, source, surface, listeners and playback state its callers set; play/pause move the
// state and call the callback; addTask runs a preload task and reports it to the task's listener.
// It decodes and plays no media and reaches no server.
package com.ss.ttvideoengine;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.model.VideoRef;
import com.ss.ttvideoengine.selector.BestResolution;
import com.ss.ttvideoengine.selector.strategy.GearStrategy;
import com.ss.ttvideoengine.selector.strategy.GearStrategyConfig;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.ss.ttvideoengine.superresolution.SRStrategyConfig;
import com.ss.ttvideoengine.utils.Error;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TTVideoEngine {
    public static final int PLAYBACK_STATE_STOPPED = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;

    private static final Map<Integer, String> sStringValues = new ConcurrentHashMap<>();
    private static final Map<String, Long> sCacheSizes = new ConcurrentHashMap<>();

    private final Map<Integer, Integer> mIntOptions = new HashMap<>();
    private final GearStrategyConfig mGearStrategyConfig = new GearStrategyConfig();
    private SRStrategyConfig mSRStrategyConfig;
    private SubInfoCallBack mSubInfoCallBack;
    private StrategySource mStrategySource;
    private VideoEngineCallback mVideoEngineCallback;
    private VideoEngineInfoListener mVideoEngineInfoListener;
    private VideoInfoListener mVideoInfoListener;
    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;
    private int mPlaybackState = PLAYBACK_STATE_STOPPED;
    private boolean mPrepared;
    private VideoInfo mCurrentVideoInfo;

    /**
     * The context is ignored here, whereas the SDK constructor uses it to set up the player.
     */
    public TTVideoEngine(Context context) {
    }

    /**
     * Options are only stored and nothing reads them, whereas the SDK applies each option to
     * playback.
     */
    public void setIntOption(int key, int value) {
        mIntOptions.put(key, value);
    }

    public void setSubInfoCallBack(SubInfoCallBack callBack) {
        mSubInfoCallBack = callBack;
    }

    public void setStrategySource(StrategySource source) {
        mStrategySource = source;
    }

    public void setVideoEngineCallback(VideoEngineCallback callback) {
        mVideoEngineCallback = callback;
    }

    public void setVideoEngineInfoListener(VideoEngineInfoListener listener) {
        mVideoEngineInfoListener = listener;
    }

    public void setVideoInfoListener(VideoInfoListener listener) {
        mVideoInfoListener = listener;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    public GearStrategyConfig getGearStrategyEngineConfig() {
        return mGearStrategyConfig;
    }

    public void initSRStrategyConfig(SRStrategyConfig config) {
        mSRStrategyConfig = config;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public int getVideoWidth() {
        return mCurrentVideoInfo == null ? 0 : mCurrentVideoInfo.getWidth();
    }

    public int getVideoHeight() {
        return mCurrentVideoInfo == null ? 0 : mCurrentVideoInfo.getHeight();
    }

    /** In milliseconds; the model's duration is in seconds. */
    public int getDuration() {
        IVideoModel model = sourceModel();
        return model instanceof com.ss.ttvideoengine.model.VideoModel
                ? (int) (((com.ss.ttvideoengine.model.VideoModel) model).getDuration() * 1000) : 0;
    }

    /** Nothing plays, so the position stays at the start. */
    public int getCurrentPlaybackTime() {
        return 0;
    }

    public void forceDraw() {
    }

    /**
     * The first play prepares the source: the stream is chosen (through the gear strategy's
     * listener when one is set) and onPrepared is called; then the state becomes playing.
     */
    public void play() {
        if (!mPrepared) {
            mPrepared = true;
            IVideoModel model = sourceModel();
            if (model != null) {
                Resolution wanted = ((VideoModelSource) mStrategySource).resolution();
                mCurrentVideoInfo = model.getVideoInfo(BestResolution.findDefaultResolution(model, wanted));
                if (mGearStrategyConfig.getGearStrategyListener() != null) {
                    mGearStrategyConfig.getGearStrategyListener().onAfterSelect(model,
                            GearStrategy.select(model, 0, mGearStrategyConfig), 0, null);
                }
            }
            if (mVideoEngineCallback != null) mVideoEngineCallback.onPrepared(this);
        }
        setPlaybackState(PLAYBACK_STATE_PLAYING);
    }

    public void pause() {
        if (mPlaybackState == PLAYBACK_STATE_PLAYING) setPlaybackState(PLAYBACK_STATE_PAUSED);
    }

    private void setPlaybackState(int state) {
        if (mPlaybackState == state) return;
        mPlaybackState = state;
        if (mVideoEngineCallback != null) mVideoEngineCallback.onPlaybackStateChanged(this, state);
    }

    private IVideoModel sourceModel() {
        return mStrategySource instanceof VideoModelSource ? ((VideoModelSource) mStrategySource).videoModel() : null;
    }

    public static Resolution findDefaultResolution(IVideoModel model, Resolution expected) {
        return BestResolution.findDefaultResolution(model, expected);
    }

    public static void setStringValueSync(int key, String value) {
        sStringValues.put(key, value);
    }

    /** Bytes a preload task has cached under this key. */
    public static long quickGetCacheFileSize(String key) {
        // Only sizes recorded by a successful addTask here are known, whereas the SDK reads what
        // its cache holds on disk.
        Long size = key == null ? null : sCacheSizes.get(key);
        return size == null ? 0 : size;
    }

    public static void addTask(PreloaderURLItem item) {
        reportPreloaded(item.mListener, item.mKey, item.mVideoId, Resolution.Undefine, item.mPreloadSize);
    }

    public static void addTask(PreloaderVideoModelItem item) {
        VideoInfo info = item.mVideoModel == null ? null : item.mVideoModel.getVideoInfo(item.mResolution);
        if (info == null) {
            reportFailed(item.mListener, new Error(-1, "no stream of resolution " + item.mResolution));
            return;
        }
        reportPreloaded(item.mListener, info.getValueStr(VideoInfo.VALUE_VIDEO_INFO_FILE_HASH),
                item.mVideoModel.getVideoRefStr(VideoRef.VALUE_VIDEO_REF_VIDEO_ID), item.mResolution, item.mPreloadSize);
    }

    /** The model of a video id is fetched from the vendor's server, which is not reached here. */
    public static void addTask(PreloaderVidItem item) {
        Error error = new Error(-1, "video model of " + item.mVideoId + " cannot be fetched");
        if (item.mFetchEndListener != null) item.mFetchEndListener.fetchEnd(null, error);
        reportFailed(item.mListener, error);
    }

    private static void reportPreloaded(IPreLoaderItemCallBackListener listener, String key, String vid,
                                        Resolution resolution, long size) {
        sCacheSizes.put(key, size);
        if (listener == null) return;
        DataLoaderHelper.DataLoaderTaskProgressInfo progress = new DataLoaderHelper.DataLoaderTaskProgressInfo();
        progress.mKey = key;
        progress.mVideoId = vid;
        progress.mResolution = resolution;
        progress.mMediaSize = size;
        progress.mCacheSizeFromZero = size;
        String dir = sStringValues.get(111);
        progress.mLocalFilePath = dir == null ? null : dir + "/" + key;
        PreLoaderItemCallBackInfo info = new PreLoaderItemCallBackInfo(PreLoaderItemCallBackInfo.KEY_IS_PRELOAD_END_SUCCEED);
        info.preloadDataInfo = progress;
        listener.preloadItemInfo(info);
    }

    private static void reportFailed(IPreLoaderItemCallBackListener listener, Error error) {
        if (listener == null) return;
        PreLoaderItemCallBackInfo info = new PreLoaderItemCallBackInfo(PreLoaderItemCallBackInfo.KEY_IS_PRELOAD_END_FAIL);
        info.preloadError = error;
        listener.preloadItemInfo(info);
    }
}
