// Stand-in for the video engine SDK's IPreLoaderItemCallBackListener (com.ss.ttvideoengine).
package com.ss.ttvideoengine;

public interface IPreLoaderItemCallBackListener {
    void preloadItemInfo(PreLoaderItemCallBackInfo info);
}
