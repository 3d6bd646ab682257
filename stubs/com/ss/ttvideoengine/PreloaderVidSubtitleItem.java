// Stand-in for the video engine SDK's PreloaderVidSubtitleItem (com.ss.ttvideoengine): a video-id
// preload task that also preloads one subtitle.
package com.ss.ttvideoengine;

public class PreloaderVidSubtitleItem extends PreloaderVidItem {
    public int mSubtitleId = -1;
    PreloaderVidSubtitleItemFetchListener mSubtitleFetchEndListener;

    public PreloaderVidSubtitleItem(String videoId, String playAuthToken, Resolution resolution, long preloadSize) {
        super(videoId, playAuthToken, resolution, preloadSize);
    }

    public void setFetchEndListener(PreloaderVidSubtitleItemFetchListener listener) {
        mSubtitleFetchEndListener = listener;
    }

    public void setResolution(Resolution resolution) {
        mResolution = resolution;
    }

    public void setSubtitleId(int subtitleId) {
        mSubtitleId = subtitleId;
    }
}
