/*
 * Forwards a fetched video model to JavaScript as an "onFetchedVideoInfo" event that carries only
 * the model's JSON info, as a string in a map under "mJsonInfo".
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.model.VideoModel;
import com.volcengine.VolcApiEngine.BeanFactory;

import java.util.HashMap;
import java.util.Map;

public class VideoInfoListenerCallBackImpl implements BeanFactory.EventReceiver, VideoInfoListener {
    public BeanFactory.EventEmitter ee;

    public VideoInfoListenerCallBackImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    @Override
    public boolean onFetchedVideoInfo(VideoModel videoModel) {
        Map<String, String> data = new HashMap<>();
        // String.valueOf turns a null JSON info into the text "null" rather than a null entry.
        data.put("mJsonInfo", String.valueOf(videoModel.getJsonInfo()));
        ee.sendEvent("onFetchedVideoInfo", new Object[]{data});
        return false;
    }
}
