// Stand-in for the video engine SDK's PreloaderVidSubtitleItem (com.ss.ttvideoengine): a video-id
// preload task that also preloads one subtitle.
package com.ss.ttvideoengine;

public class PreloaderVidSubtitleItem {
    public String mVideoId;
    public String mPlayAuthToken;
    public Resolution mResolution;
    public long mPreloadSize;
    public int mSubtitleId = -1;
    PreloaderVidSubtitleItemFetchListener mFetchEndListener;

    public PreloaderVidSubtitleItem(String videoId, String playAuthToken, Resolution resolution, long preloadSize) {
        mVideoId = videoId;
        mPlayAuthToken = playAuthToken;
        mResolution = resolution;
        mPreloadSize = preloadSize;
    }

    public void setFetchEndListener(PreloaderVidSubtitleItemFetchListener listener) {
        mFetchEndListener = listener;
    }

    public void setResolution(Resolution resolution) {
        mResolution = resolution;
    }

    public void setSubtitleId(int subtitleId) {
        mSubtitleId = subtitleId;
    }
}
