/*
 * Keeps a registry of analytics (AppLog) instances keyed by app ID and routes events to them,
 * while subclasses decide how to upload and how to react to device IDs. init finds or creates an
 * instance, stamps version headers on it, and registers it; events that arrive before an instance
 * exists can be queued in mLogObject and are flushed by uploadCacheLog once setAppLogInstance or a
 * subclass registers one. Data observers are kept in one static map shared by every wrapper, and
 * each one forwards a loaded device ID to both the LiveAppLog and VodAppLog singletons.
 * Registering instances also picks the default app ID that subclasses use when upload gets an
 * empty one.
 */
package com.prirovio.common.applog;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.AppLogManager;
import com.bytedance.applog.IAppLogInstance;
import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.prirovio.common.env.Env;
import com.prirovio.common.env.config.Config;
import com.prirovio.common.utils.TTVideoLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base AppLog Wrapper, all Applog instance will save at here which can support multiple.
 */
public abstract class BaseAppLogWrapper {

    /**
     * Cap on queued events per app ID and event name: when an 11th event arrives, the oldest is
     * dropped, so at most the 10 newest are kept.
     */
    private static final int MAX_CACHE_SIZE = 10;
    private static final String TAG = "BaseAppLogWrapper";
    /**
     * When non-null, init registers this instance for any app ID instead of asking AppLogManager.
     */
    public IAppLogInstance mExternAppLogInstance;
    /**
     * Fallback target for upload calls that pass an empty app ID; set by updateDefaultAppId.
     */
    public String mDefaultAppId;
    /**
     * Insertion order is kept, so getAppIds()[0] is the first app ID registered; accesses are
     * synchronized on the map itself.
     */
    protected final Map<String, IAppLogInstance> sAppLogInstanceMap = new LinkedHashMap<>();
    /**
     * Pending events: app ID, then event name, then a LinkedList of payloads; the inner values are
     * typed Object, so readers cast them back to LinkedList.
     */
    protected final HashMap<String, HashMap<String, Object>> mLogObject = new HashMap<>();
    protected int mBizType;
    /**
     * Static, so every wrapper subclass shares one observer per app ID.
     */
    private static HashMap<String, MyDataObserver> sMyDataObserverMap = new HashMap<>();

    /**
     * Called by MyDataObserver.notifyDid on the LiveAppLog and VodAppLog singletons when a device
     * ID becomes known.
     */
    protected abstract void updateDeviceID(String appId, String deviceId);

    protected void init(Config config, boolean enableSecurityDeviceId) {
        String appId = config.getAppID();
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // An app ID that is already registered only refreshes the default app ID; no instance is
        // created and no headers change.
        if (getAppLogInstance(appId) != null) {
            updateDefaultAppId(appId, config);
            return;
        }

        IAppLogInstance appLog = mExternAppLogInstance == null ? AppLogManager.getInstance(appId) : mExternAppLogInstance;
        if (appLog == null) {
            // A new instance is built only when there is neither an external instance nor one
            // already known to AppLogManager.
            appLog = createAppLogInstance(config.getApplicationContext(), appId, config.getAppRegion(), config.getAppChannel(), config.isAutoStartAppLog(), enableSecurityDeviceId);
        }
        // Headers are stamped before the instance is registered, so anything that later looks it
        // up already sees them.
        addVersionInfo(appId, appLog);
        cacheAppLogInstance(appId, appLog);
    }


    protected void addVersionInfo(String appId, IAppLogInstance appLog) {
        if (appLog != null) {
            appLog.setHeaderInfo("ttsdk_version", "1.50.200.3");
            if ("GLOBAL".equals("CN")) {
                Config config = Env.getConfig(mBizType, appId);
                if (config != null) {
                    String region = config.getAppRegion();
                    if (TextUtils.equals(region, "mya")) {
                        appLog.setHeaderInfo("log_from_region", "volc-overseas");
                        appLog.setHeaderInfo("log_region", "ap-southeast-1");
                    }
                }
            }
            // app_version is set only when a config exists for this wrapper's biz type and app ID
            // and its version is non-empty.
            Config config = Env.getConfig(mBizType, appId);
            if (config != null && !TextUtils.isEmpty(config.getAppVersion())) {
                appLog.setHeaderInfo("app_version", config.getAppVersion());
            }
        }
        // This log line runs even when appLog is null.
        TTVideoLog.d(TAG, "ttsdk_version 1.50.200.3");
    }

    /**
     * Builds a fresh instance; the observer is added before init, and with the security flag set,
     * the clipboard is disabled before init while phone-detail reporting is forbidden after it.
     */
    protected IAppLogInstance createAppLogInstance(Context context, String appId, String appRegion, String channel, boolean autoStartAppLog, boolean enableSecurityDeviceId) {
        final InitConfig config = getInitConfig(appId, appRegion, channel, autoStartAppLog, enableSecurityDeviceId);

        config.setLogger(new ILogger() {
            @Override
            public void log(String s, Throwable throwable) {
                TTVideoLog.d(TAG, TAG + ",AppLog------->:" + s);
                if (throwable != null) {
                    TTVideoLog.d(throwable);
                }
            }
        });


        final IAppLogInstance instance = AppLog.newInstance();
        instance.addDataObserver(getMyDataObserver(appId));
        if (enableSecurityDeviceId) {
            instance.setClipboardEnabled(false);
        }
        instance.init(context, config);
        if (enableSecurityDeviceId) {
            instance.setForbidReportPhoneDetailInfo(true);
        }
        return instance;
    }

    /**
     * MAC and GAID collection is always off; the security flag additionally turns off IMEI,
     * Android ID, OAID, ICCID and serial number.
     */
    protected InitConfig getInitConfig(String appId, String appRegion, String channel, boolean autoStartAppLog, boolean enableSecurityDeviceId) {
        InitConfig config = new InitConfig(appId, channel);
        config.setUriConfig(AppLogParams.getUriConfig(appRegion));

        config.setAutoStart(autoStartAppLog);
        config.setMacEnable(false);
        config.setGaidEnabled(false);
        if (enableSecurityDeviceId) {
            TTVideoLog.d(TAG, "init security deviceId");
            config.setImeiEnable(false);
            config.setAndroidIdEnabled(false);
            config.setOaidEnabled(false);
            config.setIccIdEnabled(false);
            config.setSerialNumberEnable(false);
        }
        return config;
    }

    /**
     * Get-or-create under the class lock, so repeated calls for one app ID return the same
     * observer object, even from different threads.
     */
    static synchronized MyDataObserver getMyDataObserver(String appId) {
        MyDataObserver observer = sMyDataObserverMap.get(appId);
        if (observer == null) {
            observer = new MyDataObserver(appId);
            sMyDataObserverMap.put(appId, observer);
        }
        return observer;
    }

    /**
     * Reacts only to device ID callbacks; the remote config and A/B callbacks are left empty.
     */
    static class MyDataObserver implements IDataObserver {
        private final String mAppId;

        MyDataObserver(String appId) {
            mAppId = appId;
        }

        @Override
        public void onIdLoaded(String deviceId, String iid, String sdid) {
            TTVideoLog.d(TAG, "onIdLoaded");
            // Empty device IDs are ignored, so subclasses never receive a blank ID.
            if (!TextUtils.isEmpty(deviceId)) {
                notifyDid(deviceId);
            }
        }

        @Override
        public void onRemoteIdGet(boolean success, String oldDeviceId, String deviceId, String oldIid, String iid, String oldSsid, String ssid) {
            TTVideoLog.d(TAG, "onRemoteIdGet");
            if (!TextUtils.isEmpty(deviceId)) {
                notifyDid(deviceId);
            }
        }

        @Override
        public void onRemoteConfigGet(boolean changed, JSONObject config) {

        }

        @Override
        public void onAbVidsChange(String vids, String abVersions) {

        }

        @Override
        public void onRemoteAbConfigGet(boolean hasUpdate, JSONObject abConfigs) {

        }

        /**
         * Notifies both singletons whatever wrapper created this observer, tagged with the app ID
         * the observer was created for.
         */
        private void notifyDid(String deviceId) {
            LiveAppLog.getInstance().updateDeviceID(mAppId, deviceId);
            VodAppLog.getInstance().updateDeviceID(mAppId, deviceId);
        }
    }

    /**
     * Replays every queued event for the app ID through the subclass's upload, then drops the
     * whole entry whatever upload returned. The lock on mLogObject is held throughout.
     */
    protected void uploadCacheLog(String appId) {
        synchronized (mLogObject) {
            // upload all the data.
            HashMap<String, Object> eventRef = mLogObject.get(appId);
            if (eventRef == null) return;
            for (String event : eventRef.keySet()) {
                LinkedList<JSONObject> logs = (LinkedList<JSONObject>) eventRef.get(event);
                for (int i = 0; i < logs.size(); i += 1) {
                    upload(appId, event, logs.get(i));
                }
            }

            // remove all cache data.
            mLogObject.remove(appId);
        }
    }

    /**
     * Queues one event for later upload. For example, with 10 events already queued for "play", a
     * new "play" event removes the oldest and is appended as the newest.
     */
    protected void addEventCache(String appId, String eventName, JSONObject extras) {
        synchronized (mLogObject) {
            HashMap<String, Object> eventRef = mLogObject.get(appId);
            if (eventRef == null) {
                eventRef = new HashMap<String, Object>();
                mLogObject.put(appId, eventRef);
            }
            LinkedList<JSONObject> logs = (LinkedList<JSONObject>) eventRef.get(eventName);
            if (logs == null) {
                logs = new LinkedList<JSONObject>();
                eventRef.put(eventName, logs);
            } else if (logs.size() == MAX_CACHE_SIZE) {
                logs.removeFirst();
            }
            logs.addLast(extras);
        }

    }

    public abstract boolean upload(String appId, String eventName, JSONObject extras);

    /**
     * Values are copied into a set, so an instance registered under several app IDs is started
     * only once.
     */
    public void start() {
        synchronized (sAppLogInstanceMap) {
            HashSet<IAppLogInstance> instances = new HashSet<>(sAppLogInstanceMap.values());
            for (IAppLogInstance instance : instances) {
                instance.start();
            }
        }
    }

    public void start(String appId) {
        IAppLogInstance appLog = getAppLogInstance(appId);
        if (appLog != null) {
            appLog.start();
        }
    }

    /**
     * Equivalent to the three-argument form with version headers applied.
     */
    public void setAppLogInstance(String appId, IAppLogInstance instance) {
        setAppLogInstance(appId, instance, false);
    }

    /**
     * Empty app IDs and null instances are ignored. The device ID observer is attached only when
     * the instance has no device ID yet, and queued events for the app ID are flushed last.
     */
    public void setAppLogInstance(String appId, IAppLogInstance instance, boolean ignoreTTSDK) {
        TTVideoLog.d(TAG, "setAppLogInstance " + instance);
        if (TextUtils.isEmpty(appId) || instance == null) return;
        cacheAppLogInstance(appId, instance);
        if (TextUtils.isEmpty(instance.getDid())) {
            instance.addDataObserver(getMyDataObserver(appId));
        }
        TTVideoLog.d(TAG, "setAppLogInstance appid init");
        if (!ignoreTTSDK) {
            addVersionInfo(appId, instance);
        }
        TTVideoLog.d(TAG, "setAppLogInstance version info init");
        uploadCacheLog(appId);
    }

    /**
     * The default app ID is updated before the instance is stored; an existing entry for the same
     * app ID is replaced.
     */
    protected void cacheAppLogInstance(String appId, IAppLogInstance instance) {
        updateDefaultAppId(appId, Env.getConfig(mBizType, appId));
        synchronized (sAppLogInstanceMap) {
            sAppLogInstanceMap.put(appId, instance);
        }
    }

    /**
     * appId becomes the default when none is set yet, or when its config's biz type has bit 0
     * clear. For example, biz type 4 gives 4 & 1 = 0 and takes over the default, while biz type 1
     * does so only if the default is empty. A null config changes the default only when it is
     * empty.
     */
    protected void updateDefaultAppId(String appId, Config config) {
        if (TextUtils.isEmpty(mDefaultAppId) || (config != null && (config.getBizType() & 1) == 0)) {
            mDefaultAppId = appId;
        }
    }

    /**
     * Returns an empty string when no instance is registered for the app ID.
     */
    public String getDid(String appId) {
        IAppLogInstance appLog = getAppLogInstance(appId);
        if (appLog != null) {
            return appLog.getDid();
        }

        return "";
    }

    public String getUserUniqueID(String appId) {
        IAppLogInstance appLog = getAppLogInstance(appId);
        if (appLog != null) {
            return appLog.getUserUniqueID();
        }

        return "";
    }

    /**
     * Returns null for an empty app ID, as well as for an unknown one.
     */
    public IAppLogInstance getAppLogInstance(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        synchronized (sAppLogInstanceMap) {
            return sAppLogInstanceMap.get(appId);
        }
    }

    /**
     * Returns a snapshot of the app IDs in registration order.
     */
    protected String[] getAppIds() {
        synchronized (sAppLogInstanceMap) {
            return sAppLogInstanceMap.keySet().toArray(new String[0]);
        }
    }

}
