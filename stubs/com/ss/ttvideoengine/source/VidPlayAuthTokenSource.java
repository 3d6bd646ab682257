// Stand-in for the video engine SDK's VidPlayAuthTokenSource (com.ss.ttvideoengine.source): a source
// given by video id and play-auth token, whose model is fetched later.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public class VidPlayAuthTokenSource implements StrategySource {
    private final String vid;
    private final String playAuthToken;
    private final Resolution resolution;

    public VidPlayAuthTokenSource(String vid, String playAuthToken, Resolution resolution) {
        this.vid = vid;
        this.playAuthToken = playAuthToken;
        this.resolution = resolution;
    }

    @Override
    public String vid() {
        return vid;
    }

    public String playAuthToken() {
        return playAuthToken;
    }

    public Resolution resolution() {
        return resolution;
    }
}
