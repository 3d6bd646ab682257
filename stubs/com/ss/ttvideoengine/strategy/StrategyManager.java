// Stand-in for the video engine SDK's StrategyManager (com.ss.ttvideoengine.strategy): keeps the
// preload task factory and sets up the gear strategy's global config.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.selector.strategy.GearStrategy;
import com.ss.ttvideoengine.selector.strategy.GearStrategyConfig;
import com.ss.ttvideoengine.strategy.preload.PreloadTaskFactory;

public class StrategyManager {
    private static final StrategyManager sInstance = new StrategyManager();
    private PreloadTaskFactory mPreloadTaskFactory;

    public static StrategyManager instance() {
        return sInstance;
    }

    public void setPreloadTaskFactory(PreloadTaskFactory factory) {
        mPreloadTaskFactory = factory;
    }

    public void startSpeedPredictor() {
    }

    public void initGearGlobalConfig() {
        GearStrategy.setGlobalConfig(new GearStrategyConfig());
    }
}
