// Stand-in for the video engine SDK's PreloaderVideoModelItem (com.ss.ttvideoengine): a preload
// task for one resolution of a video model, run by TTVideoEngine.addTask.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.IVideoModel;

public class PreloaderVideoModelItem {
    public IVideoModel mVideoModel;
    public Resolution mResolution;
    public long mPreloadSize;
    IPreLoaderItemCallBackListener mListener;

    public PreloaderVideoModelItem(IVideoModel videoModel, Resolution resolution, long preloadSize) {
        mVideoModel = videoModel;
        mResolution = resolution;
        mPreloadSize = preloadSize;
    }

    public void setCallBackListener(IPreLoaderItemCallBackListener listener) {
        mListener = listener;
    }
}
