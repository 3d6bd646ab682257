// Stand-in for the video engine SDK's EngineStrategyListener (com.ss.ttvideoengine.strategy): asked
// for a player when the strategy pre-renders a source.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public interface EngineStrategyListener {
    TTVideoEngine createPreRenderEngine(StrategySource source);
}
