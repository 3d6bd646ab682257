// Stand-in for the video engine SDK's DownloadTask (com.ss.ttvideoengine.download): an offline
// download; resume() runs it and reports each step to the downloader's listener. Nothing is fetched.
package com.ss.ttvideoengine.download;

public abstract class DownloadTask {
    public static final int STATE_RUNNING = 1;
    public static final int STATE_COMPLETED = 3;

    final String videoId;
    int state;

    DownloadTask(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void resume() {
        Downloader.getInstance().run(this);
    }
}
