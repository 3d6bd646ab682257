// Stand-in for the video engine SDK's IVideoModel (com.ss.ttvideoengine.model): a video with its
// streams, one per resolution.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

public interface IVideoModel {
    String getVideoRefStr(int key);
    VideoInfo getVideoInfo(Resolution resolution);
    VideoInfo getVideoInfo(Resolution resolution, boolean strict);
    Resolution[] getSupportResolutions();
}
