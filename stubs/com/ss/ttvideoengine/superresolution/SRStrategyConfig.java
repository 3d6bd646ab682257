// Stand-in for the video engine SDK's SRStrategyConfig (com.ss.ttvideoengine.superresolution):
// whether super-resolution may be used.
package com.ss.ttvideoengine.superresolution;

public class SRStrategyConfig {
    public boolean enabled;

    public SRStrategyConfig enableSR(boolean enable) {
        this.enabled = enable;
        return this;
    }
}
