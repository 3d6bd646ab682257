// Stand-in for the video engine SDK's VideoInfo (com.ss.ttvideoengine.model): one stream's
// resolution, bitrate, size, URLs and cache key.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.util.ArrayList;
import java.util.List;

public class VideoInfo implements IVideoInfo {
    public static final int VALUE_VIDEO_INFO_BITRATE = 3;
    public static final int VALUE_VIDEO_INFO_FILE_HASH = 15;

    int mediaType;
    List<String> urls = new ArrayList<>();
    String fileHash = "";
    int bitrate;
    Resolution resolution = Resolution.Undefine;
    int vWidth;
    int vHeight;
    String format = "";
    String codecType = "";
    String spadea = "";

    @Override
    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public int getValueInt(int key) {
        return key == VALUE_VIDEO_INFO_BITRATE ? bitrate : 0;
    }

    @Override
    public String getValueStr(int key) {
        return key == VALUE_VIDEO_INFO_FILE_HASH ? fileHash : null;
    }

    public int getWidth() {
        return vWidth;
    }

    public int getHeight() {
        return vHeight;
    }
}
