// Stand-in for the video engine SDK's GearStrategyConfig (com.ss.ttvideoengine.selector.strategy):
// keyed settings of the gear (resolution) strategy and its listener.
package com.ss.ttvideoengine.selector.strategy;

import java.util.HashMap;
import java.util.Map;

public class GearStrategyConfig {
    final Map<Integer, Integer> intValues = new HashMap<>();
    final Map<Integer, Object> objectValues = new HashMap<>();
    IGearStrategyListener listener;

    public void setIntValue(int key, int value) {
        intValues.put(key, value);
    }

    public void setObjectValue(int key, Object value) {
        objectValues.put(key, value);
    }

    public void setGearStrategyListener(IGearStrategyListener listener) {
        this.listener = listener;
    }

    public IGearStrategyListener getGearStrategyListener() {
        return listener;
    }
}
