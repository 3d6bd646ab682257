// Stand-in for the video engine SDK's BareVideoModel (com.ss.ttvideoengine.model): a video model
// built by the caller from its streams.
package com.ss.ttvideoengine.model;

import java.util.ArrayList;
import java.util.List;

public class BareVideoModel extends VideoModel {
    boolean adaptive;
    String dynamicType = "";

    public static class Builder {
        private final BareVideoModel model = new BareVideoModel();

        public Builder duration(long duration) { model.duration = duration; return this; }
        public Builder vid(String vid) { model.vid = vid; return this; }
        public Builder setVideoInfos(List<? extends VideoInfo> infos) { model.videoInfos = new ArrayList<>(infos); return this; }
        public Builder adaptive(boolean adaptive) { model.adaptive = adaptive; return this; }
        public Builder dynamicType(String dynamicType) { model.dynamicType = dynamicType; return this; }

        public BareVideoModel build() {
            return model;
        }
    }
}
