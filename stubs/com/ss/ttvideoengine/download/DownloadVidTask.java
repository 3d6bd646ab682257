// Stand-in for the video engine SDK's DownloadVidTask (com.ss.ttvideoengine.download): a download
// given by video id, resolution and codec.
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.Resolution;

public class DownloadVidTask extends DownloadTask {
    private final Resolution resolution;
    private final boolean h265;

    public DownloadVidTask(String videoId, Resolution resolution, boolean h265) {
        super(videoId);
        this.resolution = resolution;
        this.h265 = h265;
    }

    public Resolution getCurrentResolution() {
        return resolution;
    }

    public boolean ish265Enable() {
        return h265;
    }
}
