/*
 * Holds process-wide preload defaults (a resolution, a subtitle language id and an ABR config) and
 * registers with StrategyManager a preload task factory that applies them to the items it builds.
 * Each create method first gets an item from the interface's default implementation, then chooses
 * a resolution and, for subtitle items, a subtitle id. Vid-based items do this in a fetch-end
 * listener, so they read the defaults when play info arrives; video-model items read them at
 * creation time. Setters may be called before or after setPreloadTaskFactory, but a later change
 * only reaches items not yet resolved.
 */
package com.volcengine.reactnative.veplayer;

import android.util.Log;

import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.PreloaderVidSubtitleItem;
import com.ss.ttvideoengine.PreloaderVidSubtitleItemFetchListener;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.SubDesInfoModel;
import com.ss.ttvideoengine.SubModelProvider;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.abr.TTVideoABRConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStartupConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStrategy;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.selector.BestResolution;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.StrategyManager;
import com.ss.ttvideoengine.strategy.preload.PreloadTaskFactory;

import java.util.List;

public class PreloadTaskFactoryImpl {
    private static final String TAG = "PreloadTaskFactoryImpl";
    /**
     * Created lazily by getInstance; volatile together with the synchronized getter gives every
     * caller the same object.
     */
    private static volatile PreloadTaskFactoryImpl sInstance = null;

    /**
     * Language id matched against each subtitle's language id; null means the first listed
     * subtitle is taken.
     */
    private Integer mLanguageId;
    /**
     * Static, unlike the other two defaults, yet set and read through instance methods; the
     * factory uses it only when the default resolution is Resolution.Auto.
     */
    private static TTVideoABRConfig mPreloadABRConfig;
    /**
     * Null makes the factory fall back to findDefaultResolution with Resolution.High as the
     * preferred level.
     */
    private Resolution mResolution;

    private PreloadTaskFactoryImpl() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized PreloadTaskFactoryImpl getInstance() {
        if (sInstance == null) {
            sInstance = new PreloadTaskFactoryImpl();
        }
        return sInstance;
    }

    public void setDefaultSubLanguageId(Integer subLanguageId) {
        this.mLanguageId = subLanguageId;
    }

    public Integer getDefaultSubLanguageId() {
        return this.mLanguageId;
    }

    public void setDefaultResolution(Resolution resolution) {
        this.mResolution = resolution;
    }

    public Resolution getDefaultResolution() {
        return this.mResolution;
    }

    public void setPreloadABRConfig(TTVideoABRConfig config) {
        PreloadTaskFactoryImpl.mPreloadABRConfig = config;
    }

    /**
     * Accepted because TTVideoABRStartupConfig is assignable to the TTVideoABRConfig field; both
     * overloads overwrite the same value.
     */
    public void setPreloadABRConfig(TTVideoABRStartupConfig config) {
        PreloadTaskFactoryImpl.mPreloadABRConfig = config;
    }

    public TTVideoABRConfig getPreloadABRConfig() {
        return PreloadTaskFactoryImpl.mPreloadABRConfig;
    }

    /**
     * Registers a preload task factory that applies the default resolution and subtitle language
     * to the preload items it creates.
     */
    public void setPreloadTaskFactory() {
        // Each call registers a new anonymous factory; its callbacks read the defaults through
        // this singleton's getters and static field at the moment they run instead of capturing
        // them here.
        StrategyManager.instance().setPreloadTaskFactory(new PreloadTaskFactory() {

            @Override
            public PreloaderVidSubtitleItem createSubtitleVidItem(VidPlayAuthTokenSource vidPlayAuthTokenSource, long preloadSize) {
                PreloaderVidSubtitleItem preloaderVidSubtitleItem = PreloadTaskFactory.super.createSubtitleVidItem(vidPlayAuthTokenSource, preloadSize);
                // Fires after play info and subtitle info are fetched; each callback does nothing
                // when its model is null or an error is reported.
                preloaderVidSubtitleItem.setFetchEndListener(new PreloaderVidSubtitleItemFetchListener() {
                    @Override
                    public void onGetPlayInfoResult(VideoModel videoModel, com.ss.ttvideoengine.utils.Error error) {
                        if (videoModel != null && error == null) {
                            // This path assigns the default as it is, so Resolution.Auto reaches
                            // the subtitle item without ABR selection.
                            Resolution resolution = getDefaultResolution();
                            if (resolution != null) {
                                preloaderVidSubtitleItem.setResolution(resolution);
                            } else {
                                Log.w(TAG, "Default resolution not set, using default resolution");
                                // Default use TTVideoEngine.findDefaultResolution to find resolution
                                VideoInfo videoInfo = videoModel.getVideoInfo(TTVideoEngine.findDefaultResolution(videoModel, Resolution.High), false);
                                // If the model has no entry for the chosen level, getVideoInfo
                                // gives null and the item keeps the resolution it already had.
                                if (videoInfo != null) {
                                    preloaderVidSubtitleItem.setResolution(videoInfo.getResolution());
                                }
                            }
                        }
                    }

                    @Override
                    public void onGetSubtitleInfoResult(SubDesInfoModel subDesInfoModel, com.ss.ttvideoengine.utils.Error error) {
                        if (subDesInfoModel != null && error == null) {
                            List<SubModelProvider> subModelList = subDesInfoModel.getSubModelList();
                            if (subModelList != null && !subModelList.isEmpty()) {
                                // Only the no-language branch fills this; the language match sets
                                // the id on the item directly.
                                Integer subtitleId = null;
                                if (getDefaultSubLanguageId() != null) {
                                    for (SubModelProvider subModelProvider : subModelList) {
                                        // The first subtitle whose language id equals the default
                                        // wins, e.g. a default of 2 over entries with language ids
                                        // 1, 2, 2 picks the second entry; with no match no
                                        // subtitle id is set.
                                        if (subModelProvider.getLanguageId() == getDefaultSubLanguageId().intValue()) {
                                            // set subtitleId
                                            Log.d(TAG, "preload subtitleInfo: " + subModelProvider.toString());
                                            preloaderVidSubtitleItem.setSubtitleId(subModelProvider.getSubId());
                                            break;
                                        }
                                    }
                                } else {
                                    // no LanguageId, using first subtitle
                                    Log.w(TAG, "default subtitle language_id not set, using first subtitle");
                                    // The first entry's sub id is applied only when it is
                                    // non-null.
                                    subtitleId = subModelList.get(0).getSubId();
                                    if (subtitleId != null) {
                                        preloaderVidSubtitleItem.setSubtitleId(subtitleId);
                                    }
                                }
                            }
                        }
                    }
                });
                // Returned before any fetch has run; resolution and subtitle id are filled in
                // later by the listener.
                return preloaderVidSubtitleItem;
            }

            @Override
            public PreloaderVidItem createVidItem(VidPlayAuthTokenSource vidPlayAuthTokenSource, long preloadSize) {
                PreloaderVidItem preloaderVidItem = PreloadTaskFactory.super.createVidItem(vidPlayAuthTokenSource, preloadSize);
                // Resolution is picked when play info arrives, from the fetched model; a null
                // model or an error only logs and leaves the item unchanged.
                preloaderVidItem.setFetchEndListener((videoModel, error) -> {
                    if (videoModel == null) {
                        Log.d(TAG, "VideoModel is null in createVidItem");
                        return;
                    }
                    if (error != null) {
                        Log.d(TAG, "Error in createVidItem: " + error.description);
                        return;
                    }

                    Resolution resolution = getDefaultResolution();
                    if (resolution != null) {
                        // Auto with an ABR config lets TTVideoABRStrategy.preloadSelect choose
                        // from the model; Auto without a config is stored as Resolution.Auto
                        // itself.
                        if (resolution == Resolution.Auto && mPreloadABRConfig != null) {
                            preloaderVidItem.mResolution = TTVideoABRStrategy.preloadSelect(videoModel,
                                    mPreloadABRConfig);
                            Log.d(TAG, "PreloadTaskFactory vid item use auto resolution");
                        } else {
                            preloaderVidItem.mResolution = resolution;
                        }
                    } else {
                        Log.w(TAG, "Default resolution not set, using default resolution");
                        // Default use TTVideoEngine.findDefaultResolution to find resolution
                        VideoInfo videoInfo = videoModel.getVideoInfo(
                                TTVideoEngine.findDefaultResolution(videoModel,
                                        Resolution.High), false);
                        if (videoInfo != null) {
                            preloaderVidItem.mResolution = videoInfo.getResolution();
                        }
                    }
                });
                return preloaderVidItem;
            }

            @Override
            public PreloaderVideoModelItem createVideoModelItem(VideoModelSource videoModelSource, long preloadSize) {
                PreloaderVideoModelItem preloaderVideoModelItem = PreloadTaskFactory.super.createVideoModelItem(videoModelSource, preloadSize);
                // The model comes straight from the source, so selection happens before the item
                // is returned; a null model leaves the item as the default implementation built
                // it.
                IVideoModel videoModel = videoModelSource.videoModel();
                if (videoModel != null) {
                    Resolution resolution = getDefaultResolution();
                    if (resolution != null) {
                        if (resolution == Resolution.Auto && mPreloadABRConfig != null) {
                            preloaderVideoModelItem.mResolution = TTVideoABRStrategy.preloadSelect(videoModel,
                                    mPreloadABRConfig);
                            Log.d(TAG, "PreloadTaskFactory video model item use auto resolution");
                        } else {
                            preloaderVideoModelItem.mResolution = resolution;
                        }
                    } else {
                        Log.w(TAG, "Default resolution not set, using default resolution nearest");
                        // Unlike the vid paths, this uses BestResolution.findDefaultResolution,
                        // again preferring Resolution.High.
                        VideoInfo videoInfo = videoModel.getVideoInfo(
                                BestResolution.findDefaultResolution(videoModel,
                                        Resolution.High), false);
                        if (videoInfo != null) {
                            preloaderVideoModelItem.mResolution = videoInfo.getResolution();
                        }
                    }
                } else {
                    Log.w(TAG, "VideoModel is null in VideoModelSource");
                }
                return preloaderVideoModelItem;
            }
        });
    }

}
