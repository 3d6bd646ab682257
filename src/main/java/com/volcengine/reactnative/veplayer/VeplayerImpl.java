/*
 * Wraps one lazily created VolcApiEngine that executes JSON-string API calls from React Native,
 * either returning the answer directly or delivering it to a callback on the main thread. Each
 * call creates the engine on demand, and destroyApiEngine drops it so the next call builds a fresh
 * one and initializes NativeVariableManager again.
 */
package com.volcengine.reactnative.veplayer;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.reactnative.veplayer.events.ClassHelper;

public class VeplayerImpl {
    public static final String NAME = "VeplayerModule";
    public static final String EVENT_NAME = "VeplayerModule:onEvent";
    private VolcApiEngine apiEngine = null;
    private final IEventReceiver module;
    public final ReactApplicationContext moduleContext;

    VeplayerImpl(ReactApplicationContext reactContext, IEventReceiver module) {
        moduleContext = reactContext;
        this.module = module;
        // Runs on every construction, before any engine exists.
        ClassHelper.init();
    }

    /**
     * Synchronized so concurrent first calls build one engine; returns true only when it created
     * one.
     */
    public synchronized boolean newApiEngine() {
        if (apiEngine == null) {
            apiEngine = new VolcApiEngine(moduleContext, this.module);
            NativeVariableManager.init(apiEngine.msgClient, moduleContext);
            return true;
        }
        return false;
    }
    /**
     * apiEngine is cleared even if dispose throws, and true is returned whether or not an engine
     * existed.
     */
    public boolean destroyApiEngine() {
        if (apiEngine != null) {
            try {
                apiEngine.msgClient.proto.dispose();
            } catch (Throwable t) {
                // ignore
            }
            apiEngine = null;
        }
        return true;
    }
    public String callApiSync(String data) {
        try {
            this.newApiEngine();
            // Any failure, including one from engine creation, is rethrown wrapped in a
            // RuntimeException.
            return apiEngine.callApi(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    public void callApi(String data, Callback callback) {
        try {
            this.newApiEngine();
            // The call runs on the main thread. If it throws there, or the engine was destroyed
            // before it ran, the callback gets a failed answer.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                try {
                    apiEngine.callApi(data, (resp) -> {
                        // The response is serialized to JSON before the JS callback is invoked.
                        callback.invoke(resp.toJsonString());
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.invoke(Spec.Return.fail(e).toJsonString());
                }
            });
        } catch (Exception e) {
            // A failure before posting is only printed; the callback is not invoked in that case.
            e.printStackTrace();
        }
    }
}
