package com.volcengine.reactnative.veplayer;

import static com.volcengine.reactnative.veplayer.VeplayerJs.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;

import com.renbenix.JsSide;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The video player bridge as JS drives it: JSON calls through VeplayerModule, events back to JS. */
@RunWith(RobolectricTestRunner.class)
public class VeplayerModuleTest {
    private static final String MODEL = VideoModelImpl.class.getName();
    private static final String ENGINE = "com.ss.ttvideoengine.TTVideoEngine";
    private static final String LISTENER = "com.ss.ttvideoengine.strategy.EngineStrategyListener";
    private final VeplayerJs js = new VeplayerJs();

    @After
    public void close() {
        js.close();
    }

    @Test
    public void createCallReadSetAndDestroyAnObject() {
        JSONObject json = new JSONObject().fluentPut("videoId", "v1").fluentPut("durationInS", 30);
        JSONObject created = js.newInstance(MODEL, "m1", json);
        assertEquals("success", created.getString("status"));
        assertEquals("m1", VeplayerJs.idOf(created));

        assertEquals("v1", JSON.parseObject(js.invoke(MODEL, "m1", "toString").getString("msg")).getString("videoId"));
        js.call(msg("instance_member_set", MODEL, 45).fluentPut("_instanceId", "m1").fluentPut("memberName", "durationInS"));
        assertEquals("45", js.member("m1", "durationInS").getString("msg"));
        JSONObject props = js.call(msg("instance_properties_get", MODEL).fluentPut("_instanceId", "m1"));
        assertEquals("v1", props.getJSONObject("msg").getString("videoId"));

        assertEquals("success", js.call(msg("destroy_instance", "-").fluentPut("_instanceId", "m1")).getString("status"));
        JSONObject afterDestroy = js.invoke(MODEL, "m1", "toString");
        assertEquals("failed", afterDestroy.getString("status"));
        assertTrue(afterDestroy.getString("msg").contains("m1"));
    }

    /**
     * JS listens with listenerId; the SDK asks it for a pre-render engine on its own thread, where the listener waits
     * for JS. Returns the SDK's call, once JS has received the event.
     */
    private CompletableFuture<JSONObject> preRenderEngineAskedOf(String listenerId) throws InterruptedException {
        js.newInstance(LISTENER, listenerId, new JSONArray().fluentAdd("onPreRenderEngineCreated"));
        CompletableFuture<JSONObject> engine = CompletableFuture.supplyAsync(() -> {
            try (MockedStatic<Arguments> ignored = JsSide.mockArguments()) {
                return js.invoke(LISTENER, listenerId, "createPreRenderEngine", (Object) null);
            }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (js.eventsOf(listenerId).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return engine;
    }

    @Test
    public void synchronousEventWaitsForTheJsAnswer() throws Exception {
        CompletableFuture<JSONObject> engine = preRenderEngineAskedOf("l1");
        JSONObject event = js.eventsOf("l1").get(0);
        assertEquals("onPreRenderEngineCreated", event.getString("serviceName"));
        assertTrue(event.getBooleanValue("waitResult"));
        String engineId = event.getJSONArray("args").getJSONObject(0).getString("_instanceId");

        JSONObject answer = msg("instance_event_result", "-", new JSONObject().fluentPut("status", "success").fluentPut("msg", true))
                .fluentPut("_instanceId", "l1").fluentPut("_traceId", event.getString("_traceId"));
        assertEquals("success", js.call(answer).getString("status"));
        assertEquals(engineId, VeplayerJs.idOf(engine.get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void synchronousEventStopsWaitingWhenJsDestroysTheListener() throws Exception {
        CompletableFuture<JSONObject> engine = preRenderEngineAskedOf("l2");
        assertEquals(1, js.eventsOf("l2").size());

        assertEquals("success", js.call(msg("destroy_instance", "-").fluentPut("_instanceId", "l2")).getString("status"));
        assertEquals("success", engine.get(5, TimeUnit.SECONDS).getString("status"));
    }

    @Test
    public void unknownClassAndMissingInstanceFail() {
        JSONObject unknown = js.newInstance("com.example.NoSuchPlayer", "x1");
        assertEquals("failed", unknown.getString("status"));
        assertTrue(unknown.getString("msg").contains("invalid class name"));
        assertEquals("failed", js.invoke(ENGINE, "nobody", "play").getString("status"));
    }

    @Test
    public void viewsOfEachKindAreFoundThroughView() {
        VeplayerView surface = js.view("s1", "SurfaceView");
        VeplayerView texture = js.view("t1", "TextureView");
        assertTrue(surface.subView instanceof SurfaceView);
        assertTrue(texture.subView instanceof TextureView);
        // a SurfaceView is ready at once, a TextureView only once its texture exists
        assertEquals(1, js.viewEvents.size());

        for (String id : new String[]{"s1", "t1"}) {
            JSONObject hide = msg("instance_method_invoke", "$View", View.INVISIBLE)
                    .fluentPut("_instanceId", id).fluentPut("methodName", "setVisibility");
            assertEquals("success", js.call(hide).getString("status"));
        }
        assertEquals(View.INVISIBLE, surface.subView.getVisibility());
        assertEquals(View.INVISIBLE, texture.subView.getVisibility());

        // the manager shows or hides the whole view as asked
        js.viewManager.setVisible(surface, false);
        assertEquals(View.INVISIBLE, surface.getVisibility());
        js.viewManager.setVisible(surface, true);
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void asyncCallAnswersAlsoWhenTheEngineIsDestroyedBeforeItRuns() {
        js.newInstance(MODEL, "m1", new JSONObject().fluentPut("videoId", "v1"));
        String toString = msg("instance_method_invoke", MODEL).fluentPut("_instanceId", "m1")
                .fluentPut("methodName", "toString").toJSONString();
        List<String> answers = new ArrayList<>();
        Callback callback = args -> answers.add(JSON.parseObject((String) args[0]).getString("status"));

        js.module.call(toString, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success"), answers);

        // JS tears the engine down (the screen is left) before the posted call has run
        js.module.call(toString, callback);
        js.module.destroyApiEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success", "failed"), answers);
    }
}
