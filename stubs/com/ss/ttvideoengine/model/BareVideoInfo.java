// Stand-in for the video engine SDK's BareVideoInfo (com.ss.ttvideoengine.model): a stream built by
// the caller.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.util.ArrayList;
import java.util.List;

public class BareVideoInfo extends VideoInfo {
    public static class Builder {
        private final BareVideoInfo info = new BareVideoInfo();

        public Builder mediaType(int mediaType) { info.mediaType = mediaType; return this; }
        public Builder urls(List<String> urls) { info.urls = new ArrayList<>(urls); return this; }
        public Builder fileHash(String fileHash) { info.fileHash = fileHash; return this; }
        public Builder bitrate(int bitrate) { info.bitrate = bitrate; return this; }
        public Builder resolution(Resolution resolution) { info.resolution = resolution; return this; }
        public Builder vWidth(int width) { info.vWidth = width; return this; }
        public Builder vHeight(int height) { info.vHeight = height; return this; }
        public Builder format(String format) { info.format = format; return this; }
        public Builder codecType(String codecType) { info.codecType = codecType; return this; }
        public Builder spadea(String spadea) { info.spadea = spadea; return this; }

        public BareVideoInfo build() {
            return info;
        }
    }
}
