// Stand-in for the video engine SDK's IVideoInfo (com.ss.ttvideoengine.model): one stream.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

public interface IVideoInfo {
    Resolution getResolution();
    int getValueInt(int key);
    String getValueStr(int key);
}
