/*
 * Turns preload callbacks from the engine into a "preloadItemInfo" event whose map always carries
 * the callback key. Extra details depend on the key: cache and size data on success, an error map
 * and message on failure, and the fetched video model for key 4. Any other key still sends the
 * event with only the key, and a null callback info sends nothing.
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.DataLoaderHelper;
import com.ss.ttvideoengine.IPreLoaderItemCallBackListener;
import com.ss.ttvideoengine.PreLoaderItemCallBackInfo;
import com.volcengine.VolcApiEngine.BeanFactory;

import java.util.HashMap;
import java.util.Map;

public class IPreLoaderItemCallBackListenerImpl implements BeanFactory.EventReceiver, IPreLoaderItemCallBackListener {
    public BeanFactory.EventEmitter ee;

    public IPreLoaderItemCallBackListenerImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    /**
     * Replaces null with "", so JavaScript receives strings for the id, cache key and file path.
     */
    private String getNonNullString(String value) {
        return value != null ? value : "";
    }

    @Override
    public void preloadItemInfo(final PreLoaderItemCallBackInfo preLoaderItemCallBackInfo) {
        if (preLoaderItemCallBackInfo == null) {
            return;
        }

        Map<String, Object> eventData = new HashMap<>();
        int key = preLoaderItemCallBackInfo.getKey();
        eventData.put("key", key);

        switch (key) {
            case PreLoaderItemCallBackInfo.KEY_IS_PRELOAD_END_SUCCEED:
                // 携带预加载的键和大小信息
                DataLoaderHelper.DataLoaderTaskProgressInfo progressInfo = preLoaderItemCallBackInfo.preloadDataInfo;
                // Without progress info the event carries only the key.
                if (progressInfo != null) {
                    eventData.put("vid", getNonNullString(progressInfo.mVideoId));
                    eventData.put("cacheKey", getNonNullString(progressInfo.mKey));
                    eventData.put("resolution", progressInfo.mResolution.toString(0));
                    eventData.put("localFilePath", getNonNullString(progressInfo.mLocalFilePath));
                    eventData.put("mediaSize", progressInfo.mMediaSize);
                    eventData.put("cacheSizeFromZero", progressInfo.mCacheSizeFromZero);
                }
                break;
            case PreLoaderItemCallBackInfo.KEY_IS_PRELOAD_END_FAIL:
                // 携带错误信息
                com.ss.ttvideoengine.utils.Error error = preLoaderItemCallBackInfo.preloadError;
                if (error != null) {
                    // 将 Error 对象转换为 Map，包含错误码和描述
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("code", error.code);
                    errorMap.put("message", error.description);
                    eventData.put("error", errorMap);
                    // Uses the description when present; otherwise it builds a message from the
                    // code, so code -1 gives "Preload failed with code: -1". The nested error map
                    // keeps the raw description, even when it is null.
                    eventData.put("errorMessage", error.description != null ? error.description : "Preload failed with code: " + error.code);
                }
                break;
            case 4:
                // 携带获取到的 VideoModel 信息
                if (preLoaderItemCallBackInfo.fetchVideoModel != null) {
                    eventData.put("videoModel", preLoaderItemCallBackInfo.fetchVideoModel);
                }
                break;
            default:
                break;
        }
        ee.sendEvent("preloadItemInfo", eventData);
    }
}
