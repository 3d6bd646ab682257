/*
 * Picks video resolutions through the gear-selection strategy and applies a caller's resolution
 * limits, either to a player engine or to a one-off preload selection. A TTVideoABRStartupConfig
 * is written into a GearStrategyConfig, optionally with super-resolution, and on an engine it also
 * gets a listener that reports each chosen resolution. Any other TTVideoABRConfig is applied as
 * engine int options instead. The preloadSelect overloads build a fresh config on each call, run
 * GearStrategy.select, and map the selected bitrate back to a Resolution or a playlist variant.
 * init changes process-wide strategy state rather than any one engine.
 */
package com.ss.ttvideoengine.abr;

import android.text.TextUtils;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.TTVideoEngineMasterPlaylist;
import com.ss.ttvideoengine.TTVideoEnginePreloadHLSChooseUrlCallback;
import com.ss.ttvideoengine.model.IVideoInfo;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.model.VideoRef;
import com.ss.ttvideoengine.selector.strategy.GearStrategy;
import com.ss.ttvideoengine.selector.strategy.GearStrategyConfig;
import com.ss.ttvideoengine.selector.strategy.IGearStrategyListener;
import com.ss.ttvideoengine.strategy.StrategyManager;
import com.ss.ttvideoengine.superresolution.SRStrategyConfig;
import com.ss.ttvideoengine.utils.TTHelper;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;
import com.ss.ttvideoengine.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A static-only helper: TAG is its only field, so calls share no state here beyond what
 * StrategyManager and GearStrategy hold.
 */
public class TTVideoABRStrategy {
    public static String TAG = "TTVideoABRStrategy";

    /**
     * Starts the speed predictor and sets up the global gear config, then reads that global
     * config, sets one int value and writes it back with setGlobalConfig.
     */
    public static void init() {
        StrategyManager.instance().startSpeedPredictor();
        StrategyManager.instance().initGearGlobalConfig();

        GearStrategyConfig config = GearStrategy.getGlobalConfig();
        config.setIntValue(52, 2);
        GearStrategy.setGlobalConfig(config);
    }

    /**
     * Does nothing when engine or config is null. The startup branch never calls setABRConfig, so
     * its size and resolution caps reach the engine only through the engine's own gear strategy
     * config, which is filled in place.
     */
    public static void initEngine(TTVideoEngine engine, TTVideoABRConfig config) {
        if (engine == null || config == null) {
            return;
        }
        if (config instanceof TTVideoABRStartupConfig) {
            TTVideoABRStartupConfig startupConfig = (TTVideoABRStartupConfig) config;
            engine.setIntOption(583, 1);
            engine.setIntOption(753, 0);
            engine.setIntOption(29, 0);
            engine.setIntOption(1001, 0);
            GearStrategyConfig strategyConfig = engine.getGearStrategyEngineConfig();
            initStartupConfig(strategyConfig, startupConfig);
            if (startupConfig.enableSuperResolutionDowngrade) {
                SRStrategyConfig srStrategyConfig = createSRStrategyConfig(startupConfig);
                engine.initSRStrategyConfig(srStrategyConfig);
            }
            // mListener is read each time a selection completes, not when the listener is
            // attached, so it can be set or changed on startupConfig later. No callback is made
            // when the selected bitrate maps to no resolution.
            strategyConfig.setGearStrategyListener(new IGearStrategyListener() {
                @Override
                public void onAfterSelect(IVideoModel videoModel, Map<String, String> selected, int vtype, Object userKey) {
                    if (startupConfig.mListener == null || videoModel == null) {
                        return;
                    }
                    Resolution resolution = parseSelected(videoModel, selected);
                    if (resolution != null) {
                        startupConfig.mListener.onResolutionSelected(videoModel, resolution);
                    }
                }
            });
        } else {
            engine.setIntOption(5038, 1);
            engine.setIntOption(33, 1);
            engine.setIntOption(671, 1);
            engine.setIntOption(258, 1);
            engine.setIntOption(682, 1);
            engine.setIntOption(583, 0);
            engine.setIntOption(521, 0);
            engine.setIntOption(753, 0);
            setABRConfig(engine, config);
        }
    }

    /**
     * Screen and display sizes are always written, even when zero, while each resolution cap is
     * written only when non-null, so an earlier value for that option is left in place.
     */
    public static void setABRConfig(TTVideoEngine engine, TTVideoABRConfig config) {
        if (engine == null || config == null) {
            return;
        }
        engine.setIntOption(334, config.screenWidth);
        engine.setIntOption(335, config.screenHeight);
        engine.setIntOption(341, config.displayWidth);
        engine.setIntOption(342, config.displayHeight);
        if (config.defaultResolution != null) {
            engine.setIntOption(536, config.defaultResolution.getIndex());
        }
        if (config.mobileMaxResolution != null) {
            engine.setIntOption(502, config.mobileMaxResolution.getIndex());
        }
        if (config.wifiMaxResolution != null) {
            engine.setIntOption(537, config.wifiMaxResolution.getIndex());
        }
    }

    /**
     * Returns null for a null model or config. The result falls back to config.defaultResolution
     * when the selection maps to no resolution, and it is still null if that default is unset.
     */
    public static Resolution preloadSelect(IVideoModel videoModel, TTVideoABRConfig config) {
        if (videoModel == null || config == null) {
            return null;
        }
        GearStrategyConfig preloadConfig = new GearStrategyConfig();
        if (config instanceof TTVideoABRStartupConfig) {
            TTVideoABRStartupConfig startupConfig = (TTVideoABRStartupConfig) config;
            initStartupConfig(preloadConfig, startupConfig);
            if (startupConfig.enableSuperResolutionDowngrade) {
                SRStrategyConfig srStrategyConfig = createSRStrategyConfig(startupConfig);
                preloadConfig.setObjectValue(30, srStrategyConfig);
            }
        } else {
            initABRConfig(preloadConfig, config);
        }
        // Selection type 2 is the same one the playlist overload uses, and the map that comes back
        // is read only for its video_bitrate entry.
        Map<String, String> selected = GearStrategy.select(videoModel, 2, preloadConfig);
        Resolution resolution = parseSelected(videoModel, selected);
        if (resolution == null) {
            resolution = config.defaultResolution;
        }
        log(videoModel, config, resolution);
        return resolution;
    }

    /**
     * Returns an empty list when config is null or no video model can be built from the playlist.
     * Otherwise it always returns exactly one entry: the chosen variant's uri with preloadSize
     * passed through unchanged.
     */
    public static List<TTVideoEnginePreloadHLSChooseUrlCallback.TTVideoEnginePreloadUrlInfo> preloadSelect(TTVideoEngineMasterPlaylist playlist, TTVideoABRConfig config, String videoRef, int preloadSize) {
        IVideoModel videoModel = Utils.createVideoModel(playlist, videoRef, null, false);
        if (config == null || videoModel == null) {
            return new ArrayList<>();
        }
        GearStrategyConfig preloadConfig = new GearStrategyConfig();
        if (config instanceof TTVideoABRStartupConfig) {
            TTVideoABRStartupConfig startupConfig = (TTVideoABRStartupConfig) config;
            initStartupConfig(preloadConfig, startupConfig);
            if (startupConfig.enableSuperResolutionDowngrade) {
                SRStrategyConfig srStrategyConfig = createSRStrategyConfig(startupConfig);
                preloadConfig.setObjectValue(30, srStrategyConfig);
            }
        } else {
            initABRConfig(preloadConfig, config);
        }

        Map<String, String> selected = GearStrategy.select(videoModel, 2, preloadConfig);
        TTVideoEnginePreloadHLSChooseUrlCallback.TTVideoEnginePreloadUrlInfo info = new TTVideoEnginePreloadHLSChooseUrlCallback.TTVideoEnginePreloadUrlInfo();
        // A missing or unparsable bitrate becomes 0, which then matches only a stream whose
        // average bandwidth is 0.
        int videoBitrate = GearStrategy.stringMapGetInt(selected, "video_bitrate", 0);
        // find the variant stream whose average bandwidth matches the selected bitrate
        int index = 0;
        // Matching uses exact equality, and the first equal stream wins. For example, with
        // bandwidths 800000 and 1500000 and a selected bitrate of 1500000, index is 1. With no
        // equal stream, the first stream is taken.
        for (TTVideoEngineMasterPlaylist.TTVideoEngineVariantStream stream : playlist.variantStreams) {
            if (stream.averageBandwidth == videoBitrate) {
                break;
            }
            index++;
        }
        // Reaching the array length means the loop finished without a break, so no bandwidth
        // matched.
        if (index == playlist.variantStreams.length) {
            index = 0;
        }
        info.uri = playlist.variantStreams[index].uri;
        info.preloadSize = preloadSize;
        List<TTVideoEnginePreloadHLSChooseUrlCallback.TTVideoEnginePreloadUrlInfo> result =
                new LinkedList<>();
        result.add(info);
        return result;
    }

    /**
     * A null map or an empty video_bitrate gives bitrate 0 before the lookup. For example,
     * {"video_bitrate": "1500000"} looks up the video info whose bitrate is 1500000 and returns
     * its resolution, or null if there is none.
     */
    private static Resolution parseSelected(IVideoModel videoModel, Map<String, String> selected) {
        String bitrateStr = selected == null ? null : selected.get("video_bitrate");
        int originBitrate = TextUtils.isEmpty(bitrateStr) ? 0 : TTHelper.parseInt(bitrateStr);
        IVideoInfo videoInfo = GearStrategy.getVideoInfoByBitrate(videoModel, originBitrate, 0);
        return videoInfo == null ? null : videoInfo.getResolution();
    }

    /**
     * Writes the same sizes and caps as setABRConfig, but as gear-config keys. Key 12 is always
     * set to 0 here, while initStartupConfig sets it from the super-resolution flag.
     */
    private static void initABRConfig(GearStrategyConfig config, TTVideoABRConfig abrConfig) {
        config.setIntValue(24, abrConfig.screenWidth);
        config.setIntValue(25, abrConfig.screenHeight);
        config.setIntValue(26, abrConfig.displayWidth);
        config.setIntValue(27, abrConfig.displayHeight);
        config.setIntValue(23, 1);
        config.setIntValue(12, 0);

        if (abrConfig.mobileMaxResolution != null) {
            config.setIntValue(19, abrConfig.mobileMaxResolution.getIndex());
        }
        if (abrConfig.defaultResolution != null) {
            config.setIntValue(17, abrConfig.defaultResolution.getIndex());
        }
        if (abrConfig.wifiMaxResolution != null) {
            config.setIntValue(21, abrConfig.wifiMaxResolution.getIndex());
        }
    }

    /**
     * Shared by initEngine and both preloadSelect overloads, so the engine's selection and preload
     * selection see the same limits. Beyond initABRConfig, it sets key 12 from
     * enableSuperResolutionDowngrade and, when non-null, writes the user's chosen resolution under
     * key 5.
     */
    private static void initStartupConfig(GearStrategyConfig config, TTVideoABRStartupConfig startupConfig) {
        config.setIntValue(24, startupConfig.screenWidth);
        config.setIntValue(25, startupConfig.screenHeight);
        config.setIntValue(26, startupConfig.displayWidth);
        config.setIntValue(27, startupConfig.displayHeight);
        config.setIntValue(23, 1);
        if (startupConfig.enableSuperResolutionDowngrade) {
            config.setIntValue(12, 1);
        } else {
            config.setIntValue(12, 0);
        }
        if (startupConfig.mobileMaxResolution != null) {
            config.setIntValue(19, startupConfig.mobileMaxResolution.getIndex());
        }
        if (startupConfig.defaultResolution != null) {
            config.setIntValue(17, startupConfig.defaultResolution.getIndex());
        }
        if (startupConfig.wifiMaxResolution != null) {
            config.setIntValue(21, startupConfig.wifiMaxResolution.getIndex());
        }

        if (startupConfig.userSelectedResolution != null) {
            config.setIntValue(5, startupConfig.userSelectedResolution.getIndex());
        }
    }

    /**
     * Builds a new config on each call with super-resolution enabled. No field of startupConfig is
     * read.
     */
    private static SRStrategyConfig createSRStrategyConfig(TTVideoABRStartupConfig startupConfig) {
        return new SRStrategyConfig()
                .enableSR(true);
    }

    /**
     * All work sits behind the debug check, so no strings are built and no cache sizes are looked
     * up when debug logging is off. Each entry reads resolution[bitrate cacheSize], and
     * resolutions without video info are skipped.
     */
    static void log(IVideoModel videoModel, TTVideoABRConfig config, Resolution resolution) {
        if (TTVideoEngineLog.d()) {
            StringBuilder sb = new StringBuilder();
            for (Resolution supportedResolution : videoModel.getSupportResolutions()) {
                VideoInfo videoInfo = videoModel.getVideoInfo(supportedResolution);
                if (videoInfo != null) {
                    sb.append(supportedResolution).append("[").append(videoInfo.getValueInt(VideoInfo.VALUE_VIDEO_INFO_BITRATE)).append(" ").append(TTVideoEngine.quickGetCacheFileSize(videoInfo.getValueStr(VideoInfo.VALUE_VIDEO_INFO_FILE_HASH))).append("],");
                }
            }
            // Produces one line with the video id, the chosen resolution, the user's choice when
            // there is one, and then the per-resolution entries.
            StringBuilder sblog = new StringBuilder();
            sblog.append("[GearStrategy][preload] ").append("vid = ").append(videoModel.getVideoRefStr(VideoRef.VALUE_VIDEO_REF_VIDEO_ID)).append(" selected = ").append(resolution);
            // Only a startup config carries a user-selected resolution, so plain configs omit the
            // user field.
            if (config instanceof TTVideoABRStartupConfig) {
                sblog.append(" user = ").append(((TTVideoABRStartupConfig) config).userSelectedResolution);
            }
            sblog.append(" all = ").append(sb);
            TTVideoEngineLog.d(TAG, sblog.toString());
        }
    }
}
