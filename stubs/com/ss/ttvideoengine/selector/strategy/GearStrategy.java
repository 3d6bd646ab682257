// Stand-in for the video engine SDK's GearStrategy (com.ss.ttvideoengine.selector.strategy): selects
// a model's stream from a config (key 5 user-selected, 17 default and 21 maximum resolution index)
// and answers with the stream's bitrate.
package com.ss.ttvideoengine.selector.strategy;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.IVideoInfo;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.selector.BestResolution;

import java.util.HashMap;
import java.util.Map;

public class GearStrategy {
    private static GearStrategyConfig sGlobalConfig = new GearStrategyConfig();

    public static GearStrategyConfig getGlobalConfig() {
        return sGlobalConfig;
    }

    public static void setGlobalConfig(GearStrategyConfig config) {
        sGlobalConfig = config;
    }

    public static Map<String, String> select(IVideoModel model, int type, GearStrategyConfig config) {
        Map<String, String> selected = new HashMap<>();
        Map<Integer, Integer> values = (config != null ? config : sGlobalConfig).intValues;
        int max = Resolution.Auto.getIndex();
        int target = values.containsKey(5) ? values.get(5)
                : Math.min(values.getOrDefault(17, max), values.getOrDefault(21, max));
        VideoInfo info = model == null ? null
                : model.getVideoInfo(BestResolution.findDefaultResolution(model, Resolution.valueOf(Math.min(target, max))));
        if (info != null) {
            selected.put("video_bitrate", String.valueOf(info.getValueInt(VideoInfo.VALUE_VIDEO_INFO_BITRATE)));
        }
        return selected;
    }

    public static int stringMapGetInt(Map<String, String> map, String key, int defaultValue) {
        try {
            return Integer.parseInt(map.get(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static IVideoInfo getVideoInfoByBitrate(IVideoModel model, int bitrate, int type) {
        for (Resolution r : model.getSupportResolutions()) {
            VideoInfo info = model.getVideoInfo(r);
            if (info != null && info.getValueInt(VideoInfo.VALUE_VIDEO_INFO_BITRATE) == bitrate) return info;
        }
        return null;
    }
}
