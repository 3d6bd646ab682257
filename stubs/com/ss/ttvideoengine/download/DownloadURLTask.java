// Stand-in for the video engine SDK's DownloadURLTask (com.ss.ttvideoengine.download): a download
// given by URLs and a cache key.
package com.ss.ttvideoengine.download;

import java.util.List;

public class DownloadURLTask extends DownloadTask {
    private final String key;
    private final List<String> urls;

    public DownloadURLTask(String key, String videoId, List<String> urls) {
        super(videoId);
        this.key = key;
        this.urls = urls;
    }

    public String getKey() {
        return key;
    }

    public List<String> getUrls() {
        return urls;
    }
}
