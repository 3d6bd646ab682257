/*
 * Tells BeanFactory which implementation class backs each engine callback interface, and adds
 * engine data types to Util.JsonAbleClass. Both SubInfoSimpleCallBack and SubInfoCallBack map to
 * the same SubInfoSimpleCallBackImpl. The Error class is written with its full name because a bare
 * Error would resolve to java.lang.Error.
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.IPreLoaderItemCallBackListener;
import com.ss.ttvideoengine.PreLoaderItemCallBackInfo;
import com.ss.ttvideoengine.SubInfoCallBack;
import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.runtime.Util;

public class ClassHelper {
    public static void init() {
        BeanFactory.register(EngineStrategyListener.class, EngineStrategyListenerImpl.class);
        BeanFactory.register(SubInfoSimpleCallBack.class, SubInfoSimpleCallBackImpl.class);
        BeanFactory.register(SubInfoCallBack.class, SubInfoSimpleCallBackImpl.class);
        BeanFactory.register(VideoInfoListener.class, VideoInfoListenerCallBackImpl.class);
        BeanFactory.register(IPreLoaderItemCallBackListener.class, IPreLoaderItemCallBackListenerImpl.class);
        Util.JsonAbleClass.add(PreLoaderItemCallBackInfo.class);
        Util.JsonAbleClass.add(VideoEngineInfos.class);
        Util.JsonAbleClass.add(VideoModel.class);
        Util.JsonAbleClass.add(com.ss.ttvideoengine.utils.Error.class);
    }
}
