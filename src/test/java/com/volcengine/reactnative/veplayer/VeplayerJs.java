/*
 * Wraps the module and view manager that the React Native host created, so tests can speak its
 * JSON call protocol. The static builders produce the message shapes: a message carries callType,
 * serviceName and args, optionally with _instanceId, methodName and memberName, and arguments can
 * be refs, variables or enums. The instance methods send those messages through callSync, or
 * through call followed by idling the main looper. They parse the string answers, whose "status"
 * and "msg" the tests read. Events come from the host's record of what was sent to JS, filtered by
 * event name and then by instance id.
 */
package com.volcengine.reactnative.veplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.renbenix.JsSide;
import com.renbenix.MainApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Plays the JS side of the video player on the app's React Native host ({@link JsSide}): VeplayerModule and
 * VeplayerViewManager come from MainApplication.packages() as React Native creates them, calls are the JSON
 * messages the JS side sends, and what native code sends to JS is read back. Close it after each test.
 */
final class VeplayerJs implements AutoCloseable {
    /**
     * Fields are initialized in declaration order, so js must stay first, because every later
     * field is read from it.
     */
    final JsSide js = new JsSide();
    final MainApplication app = js.getApp();
    final BridgeReactContext context = js.getContext();
    /** Names of the view events sent to JS. */
    final List<String> viewEvents = js.getReceivedViewEvents();
    final VeplayerModule module = js.module(VeplayerImpl.NAME);
    final VeplayerViewManager viewManager = js.viewManager(VeplayerViewManager.NAME);

    /** The "data" of each "VeplayerModule:onEvent" sent to JS, in order. */
    List<JSONObject> events() {
        // Each recorded event is a name and payload pair. Only the module's event name is kept,
        // and the payload's "data" string is parsed as JSON again, giving one JSONObject per event
        // in the order they were sent.
        return js.getEvents().stream().filter(e -> VeplayerImpl.EVENT_NAME.equals(e.getFirst()))
                .map(e -> JSON.parseObject(((ReadableMap) e.getSecond()).getString("data"))).collect(Collectors.toList());
    }

    /** A VeplayerView as React Native mounts it: created by the manager, then its props. */
    VeplayerView view(String viewId, String kind) {
        // Props are applied after creation, as React Native does: viewId first, then kind. The
        // tests show that kind "SurfaceView" or "TextureView" picks the subView's class.
        VeplayerView view = viewManager.createViewInstance(new ThemedReactContext(context, app, null, -1));
        viewManager.setViewId(view, viewId);
        viewManager.setKind(view, kind);
        return view;
    }

    /** module.callSync with one message; the answer parsed. */
    JSONObject call(JSONObject message) {
        // The answer is a JSON string, and the tests read its "status" ("success" or "failed") and
        // "msg".
        return JSON.parseObject(module.callSync(message.toJSONString()));
    }

    /** module.call with one message, as JS calls asynchronously: the answer, once the main thread has run the call. */
    JSONObject callAsync(JSONObject message) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        module.call(message.toJSONString(), args -> answer.complete((String) args[0]));
        // Robolectric's main looper runs posted work only when idled, so without this the callback
        // would never fire and get would time out.
        shadowOf(Looper.getMainLooper()).idle();
        // The 10-second bound makes a call that never answers fail with a TimeoutException instead
        // of hanging the test.
        return JSON.parseObject(answer.get(10, TimeUnit.SECONDS));
    }

    static JSONObject msg(String callType, String serviceName, Object... args) {
        // The ordered constructor keeps insertion order, so the serialized message lists callType,
        // serviceName and args in that order.
        JSONObject m = new JSONObject(true);
        m.put("callType", callType);
        m.put("serviceName", serviceName);
        // With no extra arguments, args is []. A single null must be passed as (Object) null,
        // because an uncast null makes the varargs array itself null and Arrays.asList then
        // throws.
        m.put("args", new JSONArray(Arrays.asList(args)));
        return m;
    }

    JSONObject newInstance(String cls, String id, Object... args) {
        // fluentPut returns the same object. For example, newInstance(MODEL, "m1", json) sends
        // {"callType":"new_instance","serviceName":MODEL,"args":[json],"_instanceId":"m1"}.
        return call(msg("new_instance", cls, args).fluentPut("_instanceId", id));
    }

    JSONObject invoke(String cls, String id, String method, Object... args) {
        return call(msg("instance_method_invoke", cls, args).fluentPut("_instanceId", id).fluentPut("methodName", method));
    }

    /** JS reads an instance's member; the answer, with the value as "msg". */
    JSONObject member(String id, String name) {
        // The service name is "-" because only the instance id picks the target, and the tests
        // likewise use "-" to invoke methods on instances that calls returned.
        return call(msg("instance_member_get", "-").fluentPut("_instanceId", id).fluentPut("memberName", name));
    }

    JSONObject plain(String cls, String method, Object... args) {
        return call(msg("plain_api_call", cls, args).fluentPut("methodName", method));
    }

    static JSONObject ref(String id) {
        // The form in which an existing instance is passed as an argument; answers that return
        // instances use the same form, and idOf reads it back.
        return new JSONObject().fluentPut("_type", "instance").fluentPut("_instanceId", id);
    }

    static JSONObject viewRef(String viewId) {
        // A view is addressed by its viewId as the instance id, with "$View" as the service name.
        return ref(viewId).fluentPut("_serviceName", "$View");
    }

    static JSONObject variable(String name) {
        // Names a value the module supplies itself, such as "ApplicationContext" in the tests.
        return new JSONObject().fluentPut("_type", "variable").fluentPut("_varName", name);
    }

    static JSONObject enumArg(Class<?> cls, String name) {
        // Selects the constant by name; enumIsFoundByItsValueFieldBeforeAnyOrdinal sends "_value"
        // instead.
        return new JSONObject().fluentPut("_type", "enum").fluentPut("_enumName", cls.getName()).fluentPut("_name", name);
    }

    /** The id of an instance a call answered with. */
    static String idOf(JSONObject answer) {
        // Usable only on answers whose msg is an instance reference.
        return answer.getJSONObject("msg").getString("_instanceId");
    }

    /** The events JS received for one of its listeners, by method name. */
    List<JSONObject> eventsOf(String instanceId) {
        // Re-reads every recorded event on each call, so polling sees events that arrive later.
        // Events of other instances are dropped.
        return events().stream().filter(e -> instanceId.equals(e.getString("_instanceId"))).collect(Collectors.toList());
    }

    @Override
    public void close() {
        js.close();
    }
}
