// Stand-in for the video engine SDK's VideoEngineInfoListener (com.ss.ttvideoengine).
package com.ss.ttvideoengine;

public interface VideoEngineInfoListener {
    void onVideoEngineInfos(VideoEngineInfos infos);
}
