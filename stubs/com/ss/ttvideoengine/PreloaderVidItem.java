// Stand-in for the video engine SDK's PreloaderVidItem (com.ss.ttvideoengine): a preload task for a
// video id whose model must first be fetched with its play-auth token.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.utils.Error;

public class PreloaderVidItem {
    public interface FetchEndListener {
        void fetchEnd(VideoModel videoModel, Error error);
    }

    public String mVideoId;
    public String mPlayAuthToken;
    public Resolution mResolution;
    public long mPreloadSize;
    FetchEndListener mFetchEndListener;
    IPreLoaderItemCallBackListener mListener;

    public PreloaderVidItem(String videoId, String playAuthToken, Resolution resolution, long preloadSize) {
        mVideoId = videoId;
        mPlayAuthToken = playAuthToken;
        mResolution = resolution;
        mPreloadSize = preloadSize;
    }

    public void setFetchEndListener(FetchEndListener listener) {
        mFetchEndListener = listener;
    }

    public void setCallBackListener(IPreLoaderItemCallBackListener listener) {
        mListener = listener;
    }
}
