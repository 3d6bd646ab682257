// Stand-in for the video engine SDK's StrategySource (com.ss.ttvideoengine.strategy.source): what a
// player or preload task plays from.
package com.ss.ttvideoengine.strategy.source;

public interface StrategySource {
    String vid();
}
