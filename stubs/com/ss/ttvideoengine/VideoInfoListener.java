// Stand-in for the video engine SDK's VideoInfoListener (com.ss.ttvideoengine).
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.VideoModel;

public interface VideoInfoListener {
    boolean onFetchedVideoInfo(VideoModel videoModel);
}
