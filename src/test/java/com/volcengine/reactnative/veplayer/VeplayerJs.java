package com.volcengine.reactnative.veplayer;

import static org.mockito.Answers.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.renbenix.MainApplication;

import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Plays React Native's host and the JS side of the video player: VeplayerModule and
 * VeplayerViewManager come from MainApplication.packages() as React Native creates them, calls are
 * the JSON messages the JS side sends, and what native code sends to JS is recorded. The JS bridge
 * and Arguments (native maps) are Mockito stand-ins. Close it after each test.
 */
final class VeplayerJs implements AutoCloseable {
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    final BridgeReactContext context = new BridgeReactContext(app);
    /** The "data" of each "VeplayerModule:onEvent" sent to JS, in order. */
    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Names of the view events sent to JS. */
    final List<String> viewEvents = new CopyOnWriteArrayList<>();
    private final MockedStatic<Arguments> arguments = mockArguments();
    final VeplayerModule module;
    final VeplayerViewManager viewManager;

    VeplayerJs() {
        RCTDeviceEventEmitter device = (name, data) -> {
            if ("VeplayerModule:onEvent".equals(name)) {
                events.add(JSON.parseObject(((ReadableMap) data).getString("data")));
            }
        };
        RCTEventEmitter view = mock(RCTEventEmitter.class, inv -> {
            if ("receiveEvent".equals(inv.getMethod().getName())) viewEvents.add(inv.getArgument(1));
            return null;
        });
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class, inv -> mock(MessageQueueThread.class));
        CatalystInstance catalyst = mock(CatalystInstance.class, inv -> {
            switch (inv.getMethod().getName()) {
                case "getJSModule": return inv.getArgument(0) == RCTEventEmitter.class ? view : device;
                case "getReactQueueConfiguration": return queues;
                default: return RETURNS_DEFAULTS.answer(inv);
            }
        });
        context.initializeWithInstance(catalyst);
        ReactPackage pkg = app.packages().stream().filter(p -> p instanceof VeplayerPackage).findFirst().get();
        module = (VeplayerModule) pkg.createNativeModules(context).get(0);
        viewManager = (VeplayerViewManager) pkg.createViewManagers(context).get(0);
    }

    /** Arguments.createMap needs React Native's native library; a JavaOnlyMap stands in (per thread). */
    static MockedStatic<Arguments> mockArguments() {
        return mockStatic(Arguments.class, inv ->
                "createMap".equals(inv.getMethod().getName()) ? new JavaOnlyMap() : inv.callRealMethod());
    }

    /** A VeplayerView as React Native mounts it: created by the manager, then its props. */
    VeplayerView view(String viewId, String kind) {
        VeplayerView view = viewManager.createViewInstance(new ThemedReactContext(context, app, null, -1));
        viewManager.setViewId(view, viewId);
        viewManager.setKind(view, kind);
        return view;
    }

    /** module.callSync with one message; the answer parsed. */
    JSONObject call(JSONObject message) {
        return JSON.parseObject(module.callSync(message.toJSONString()));
    }

    static JSONObject msg(String callType, String serviceName, Object... args) {
        JSONObject m = new JSONObject(true);
        m.put("callType", callType);
        m.put("serviceName", serviceName);
        m.put("args", new JSONArray(Arrays.asList(args)));
        return m;
    }

    JSONObject newInstance(String cls, String id, Object... args) {
        return call(msg("new_instance", cls, args).fluentPut("_instanceId", id));
    }

    JSONObject invoke(String cls, String id, String method, Object... args) {
        return call(msg("instance_method_invoke", cls, args).fluentPut("_instanceId", id).fluentPut("methodName", method));
    }

    JSONObject plain(String cls, String method, Object... args) {
        return call(msg("plain_api_call", cls, args).fluentPut("methodName", method));
    }

    static JSONObject ref(String id) {
        return new JSONObject().fluentPut("_type", "instance").fluentPut("_instanceId", id);
    }

    static JSONObject viewRef(String viewId) {
        return ref(viewId).fluentPut("_serviceName", "$View");
    }

    static JSONObject variable(String name) {
        return new JSONObject().fluentPut("_type", "variable").fluentPut("_varName", name);
    }

    static JSONObject enumArg(Class<?> cls, String name) {
        return new JSONObject().fluentPut("_type", "enum").fluentPut("_enumName", cls.getName()).fluentPut("_name", name);
    }

    /** The id of an instance a call answered with. */
    static String idOf(JSONObject answer) {
        return answer.getJSONObject("msg").getString("_instanceId");
    }

    /** The events JS received for one of its listeners, by method name. */
    List<JSONObject> eventsOf(String instanceId) {
        return events.stream().filter(e -> instanceId.equals(e.getString("_instanceId"))).collect(Collectors.toList());
    }

    @Override
    public void close() {
        arguments.close();
    }
}
