// Stand-in for the video engine SDK's VideoModel (com.ss.ttvideoengine.model): a video id, its
// duration and its streams.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VideoModel implements IVideoModel {
    String vid = "";
    long duration;
    List<VideoInfo> videoInfos = new ArrayList<>();

    @Override
    public String getVideoRefStr(int key) {
        return key == VideoRef.VALUE_VIDEO_REF_VIDEO_ID ? vid : null;
    }

    @Override
    public VideoInfo getVideoInfo(Resolution resolution) {
        return getVideoInfo(resolution, false);
    }

    @Override
    public VideoInfo getVideoInfo(Resolution resolution, boolean strict) {
        for (VideoInfo info : videoInfos) {
            if (info.resolution == resolution) return info;
        }
        return null;
    }

    @Override
    public Resolution[] getSupportResolutions() {
        List<Resolution> list = new ArrayList<>();
        for (VideoInfo info : videoInfos) {
            if (!list.contains(info.resolution)) list.add(info.resolution);
        }
        return list.toArray(new Resolution[0]);
    }

    public long getDuration() {
        return duration;
    }

    public JSONObject getJsonInfo() {
        try {
            return new JSONObject().put("video_id", vid).put("video_duration", duration);
        } catch (JSONException e) {
            return null;
        }
    }
}
