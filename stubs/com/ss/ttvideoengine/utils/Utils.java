// Stand-in for the video engine SDK's Utils (com.ss.ttvideoengine.utils): builds a video model from
// an HLS master playlist, one stream per variant.
package com.ss.ttvideoengine.utils;

import com.ss.ttvideoengine.TTVideoEngineMasterPlaylist;
import com.ss.ttvideoengine.model.BareVideoInfo;
import com.ss.ttvideoengine.model.BareVideoModel;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.model.VideoRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
    public static IVideoModel createVideoModel(TTVideoEngineMasterPlaylist playlist, String videoRef, String codec, boolean adaptive) {
        if (playlist == null || playlist.variantStreams == null || playlist.variantStreams.length == 0) {
            return null;
        }
        List<VideoInfo> infos = new ArrayList<>();
        for (TTVideoEngineMasterPlaylist.TTVideoEngineVariantStream stream : playlist.variantStreams) {
            infos.add(new BareVideoInfo.Builder().mediaType(VideoRef.TYPE_VIDEO)
                    .urls(Collections.singletonList(stream.uri)).bitrate(stream.averageBandwidth).build());
        }
        return new BareVideoModel.Builder().vid(videoRef).setVideoInfos(infos).adaptive(adaptive).build();
    }
}
