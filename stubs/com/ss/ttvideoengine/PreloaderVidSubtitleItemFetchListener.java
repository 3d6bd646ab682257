// Stand-in for the video engine SDK's PreloaderVidSubtitleItemFetchListener (com.ss.ttvideoengine).
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.utils.Error;

public interface PreloaderVidSubtitleItemFetchListener {
    void onGetPlayInfoResult(VideoModel videoModel, Error error);
    void onGetSubtitleInfoResult(SubDesInfoModel subDesInfoModel, Error error);
}
