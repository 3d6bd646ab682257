/*
 * Singleton wrapper for biz type 8 that uses the base init unchanged and sends each event straight
 * to the registered instance, without adding custom fields or queueing. Device ID updates are
 * ignored.
 */
package com.prirovio.common.applog;

import android.text.TextUtils;

import com.bytedance.applog.IAppLogInstance;
import com.prirovio.common.env.config.Config;
import com.prirovio.common.utils.TTVideoLog;

import org.json.JSONObject;

public class UploadAppLog extends BaseAppLogWrapper {
    private static final String TAG = "UploadAppLog";
    public IAppLogInstance mExternAppLogInstance;

    public static UploadAppLog getInstance() {
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        static final UploadAppLog sInstance = new UploadAppLog();
    }


    private UploadAppLog() {
        mBizType = 8;
    }




    @Override
    public void init(Config config, boolean enableSecurityDeviceId) {
        // Registers through the shared base flow; unlike LiveAppLog, no queued events are flushed
        // here.
        super.init(config, enableSecurityDeviceId);
    }

    @Override
    public boolean upload(String appId, String eventName, JSONObject extras) {
        // An empty app ID falls back to mDefaultAppId, and the call returns false when there is
        // none.
        if (TextUtils.isEmpty(appId)) {
            if (TextUtils.isEmpty(mDefaultAppId)) {
                TTVideoLog.e(TAG, "upload， mDefaultAppId is empty.");
                return false;
            }
            appId = mDefaultAppId;
        }
        IAppLogInstance instance = getAppLogInstance(appId);
        if (instance != null) {
            instance.onEventV3(eventName, extras);
            return true;
        } else {
            TTVideoLog.e(TAG, "upload but instance is null.");
        }
        return false;
    }

    @Override
    protected void updateDeviceID(String appId, String deviceID) {

    }
}
