// Stand-in for the video engine SDK's IGearStrategyListener (com.ss.ttvideoengine.selector.strategy):
// told which stream the gear strategy selected.
package com.ss.ttvideoengine.selector.strategy;

import com.ss.ttvideoengine.model.IVideoModel;

import java.util.Map;

public interface IGearStrategyListener {
    void onAfterSelect(IVideoModel videoModel, Map<String, String> selected, int type, Object userKey);
}
