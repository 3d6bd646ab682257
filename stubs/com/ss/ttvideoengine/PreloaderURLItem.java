// Stand-in for the video engine SDK's PreloaderURLItem (com.ss.ttvideoengine): a preload task for
// a stream given by its URLs, run by TTVideoEngine.addTask.
package com.ss.ttvideoengine;

public class PreloaderURLItem {
    public String mKey;
    public String mVideoId;
    public long mPreloadSize;
    IPreLoaderItemCallBackListener mListener;

    /**
     * The urls are dropped; the SDK item preloads from them.
     */
    public PreloaderURLItem(String key, String videoId, long preloadSize, String[] urls) {
        mKey = key;
        mVideoId = videoId;
        mPreloadSize = preloadSize;
    }

    public void setCallBackListener(IPreLoaderItemCallBackListener listener) {
        mListener = listener;
    }
}
