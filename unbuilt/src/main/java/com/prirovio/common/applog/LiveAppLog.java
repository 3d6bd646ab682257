/*
 * Singleton wrapper for live-streaming analytics, with biz type 4. init backs each caller app ID
 * with the instance kept under BYTE_PLUS_LIVE_APPID, registers it under the caller's app ID, and
 * flushes that app ID's queued events. upload adds the shared custom data, all registered app IDs
 * and the first app ID's device ID to each event before sending it. When the device ID for
 * BYTE_PLUS_LIVE_APPID loads, the live SDK is initialised for every registered app ID.
 */
package com.prirovio.common.applog;

import android.text.TextUtils;

import com.bytedance.applog.AppLogManager;
import com.bytedance.applog.IAppLogInstance;
import com.prirovio.common.env.Env;
import com.prirovio.common.env.config.Config;
import com.prirovio.common.utils.TTVideoLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveAppLog extends BaseAppLogWrapper {
    private static final String TAG = "LiveAppLog";

    private static final String SECOND_APP_PREFIX = "second_app_";

    private static final String BYTE_PLUS_LIVE_APPID = "<BYTE_PLUS_LIVE_APP_ID>";
    private static final String SECOND_APP_SPECIAL_KEY = "params_for_special";
    private static final String SECOND_APP_VALUE = "second_app";
    private static final String SECOND_APP_ID_KEY = "second_appid";
    private static final String SECOND_APP_NAME_KEY = "second_appname";
    private static final String SECOND_APP_PRODUCT_TYPE_KEY = "product_type";
    private static final String TTSDK_TOB_CUSTOM = "ttsdk_tob_custom";
    /**
     * Both fields are static; the lock guards reads and replacement of the custom JSON shared by
     * all uploads.
     */
    private static Object mCustomLogLock = new Object();
    private static JSONObject mCustomLogJsonObject = new JSONObject();

    /**
     * The holder class delays creating the singleton until the first call, and class
     * initialization makes that creation thread-safe.
     */
    public static LiveAppLog getInstance() {
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        static final LiveAppLog sInstance = new LiveAppLog();
    }

    private LiveAppLog() {
        // Used with Env.getConfig when registering instances, to look up this wrapper's config.
        mBizType = 4;
    }

    @Override
    public void init(Config config, boolean enableSecurityDeviceId) {
        String appID = config.getAppID();

        if (TextUtils.isEmpty(appID)) {
            return;
        }

        // A repeat init for a registered app ID only refreshes the default app ID.
        if (getAppLogInstance(appID) != null) {
            updateDefaultAppId(appID, config);
            return;
        }

        IAppLogInstance appLogInstance;

        if ("GLOBAL".equals("GLOBAL")) {
            appLogInstance = AppLogManager.getInstance(BYTE_PLUS_LIVE_APPID);
            if (appLogInstance == null) {
                appLogInstance = createAppLogInstance(config.getApplicationContext(), BYTE_PLUS_LIVE_APPID,
                        config.getAppRegion(), config.getAppChannel(), config.isAutoStartAppLog(), enableSecurityDeviceId);
            } else {
                // An existing instance gets the shared observer for BYTE_PLUS_LIVE_APPID; because
                // the observer is get-or-create, the same object is added each time.
                appLogInstance.addDataObserver(getMyDataObserver(BYTE_PLUS_LIVE_APPID));
            }
            appLogInstance.setHeaderInfo("ttsdk_version", "1.50.200.3");
        } else {
            appLogInstance = AppLogManager.getInstance(appID);
            if (appLogInstance == null) {
                appLogInstance = createAppLogInstance(config.getApplicationContext(), appID,
                        config.getAppRegion(), config.getAppChannel(), config.isAutoStartAppLog(), enableSecurityDeviceId);
            } else {
                appLogInstance.addDataObserver(getMyDataObserver(appID));
            }

            addVersionInfo(appID, appLogInstance);
        }

        // Stored under the caller's app ID, so several app IDs can map to the same underlying
        // instance.
        cacheAppLogInstance(appID, appLogInstance);

        // Sends events that upload queued while no instance existed for this app ID.
        uploadCacheLog(appID);
    }

    @Override
    public boolean upload(String appId, String eventName, JSONObject extras) {
        if (TextUtils.isEmpty(appId)) {
            if (TextUtils.isEmpty(mDefaultAppId)) {
                TTVideoLog.e(TAG, "upload， mDefaultAppId is empty.");
                return false;
            }
            appId = mDefaultAppId;
        }
        IAppLogInstance instance = getAppLogInstance(appId);
        if (instance != null) {
            // A null extras is replaced by an empty object; otherwise the caller's object is
            // modified in place by addCustomLog.
            JSONObject jsonObject = addCustomLog(appId, extras == null ? new JSONObject() : extras);
            if ("GLOBAL".equals("GLOBAL")) {
                instance.onEventV3(eventName, jsonObject);
            } else {
                try {
                    jsonObject.put(SECOND_APP_SPECIAL_KEY, SECOND_APP_VALUE);
                    jsonObject.put(SECOND_APP_ID_KEY, "<SECOND_APP_ID>");
                    jsonObject.put(SECOND_APP_NAME_KEY, "<SECOND_APP_ID>");
                    jsonObject.put(SECOND_APP_PRODUCT_TYPE_KEY, eventName);

                } catch (JSONException e) {
                    e.printStackTrace();
                    TTVideoLog.e(TAG, e.toString());
                }

                instance.onEventV3(SECOND_APP_PREFIX + eventName, jsonObject);
            }
            return true;
        } else {
            // With no instance, the raw extras, without the custom fields, is queued and false
            // returned; uploadCacheLog later passes it back through upload.
            addEventCache(appId, eventName, extras);
            TTVideoLog.e(TAG, "upload but instance is null.");
        }
        return false;
    }

    /**
     * @param customJson 自定义json对象
     */
    public void setAppLogCustomData(JSONObject customJson) {
        synchronized (mCustomLogLock) {
            mCustomLogJsonObject = customJson;
        }
    }

    /**
     * 添加其他参数:自定义参数,TTSDK相关appid
     */
    private JSONObject addCustomLog(String appId, JSONObject customJsonObject) {
        try {
            JSONObject params;
            synchronized (mCustomLogLock) {
                //自定义日志
                if (mCustomLogJsonObject != null && mCustomLogJsonObject.length() > 0) {
                    params = new JSONObject(mCustomLogJsonObject.toString());
                } else {
                    params = new JSONObject();
                }
            }

            // TTSDK相关appid
            if ("GLOBAL".equals("GLOBAL")) {
                params.put("ttsdk_appid", appId);
            }

            customJsonObject.put(TTSDK_TOB_CUSTOM, params.toString());
            customJsonObject.put("ttsdk_appids", Arrays.toString(getAppIds()));
            // Called only after upload found a registered instance, so the array has at least one
            // element.
            customJsonObject.put("ttsdk_main_did", getDid(getAppIds()[0]));
        } catch (JSONException e) {
            // If a put fails, the object is still returned with whatever fields were already
            // added.
            e.printStackTrace();
        }
        return customJsonObject;
    }

    @Override
    protected void updateDeviceID(String appId, String deviceID) {
        if (!sAppLogInstanceMap.isEmpty()) {

            if ("GLOBAL".equals("GLOBAL")) {
                if (TextUtils.equals(appId, BYTE_PLUS_LIVE_APPID)) {
                    for (String id : sAppLogInstanceMap.keySet()) {
                        Env.initLiveSDK(id);
                    }
                }
            } else {
                if (sAppLogInstanceMap.containsKey(appId)) {
                    Env.initLiveSDK(appId);
                }
            }
        }
    }
}
