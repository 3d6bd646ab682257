/*
 * Drives the video player bridge the way JS does, through the VeplayerJs helper. Tests create
 * instances by class name and id, invoke methods and read or set members. They pass refs,
 * variables, enums, nulls and image files as arguments. Listener instances made from JS forward
 * the methods they name to JS as events. A listener call marked waitResult blocks its thread until
 * JS answers with instance_event_result or destroys the listener, so those tests run the call on a
 * pool thread. Each test gets a fresh host, closed in @After, and asynchronous calls complete only
 * when the main looper is idled.
 */
package com.volcengine.reactnative.veplayer;

import static com.volcengine.reactnative.veplayer.VeplayerJs.idOf;
import static com.volcengine.reactnative.veplayer.VeplayerJs.msg;
import static com.volcengine.reactnative.veplayer.VeplayerJs.ref;
import static com.volcengine.reactnative.veplayer.VeplayerJs.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The video player bridge as JS drives it: JSON calls through VeplayerModule, events back to JS. */
@RunWith(RobolectricTestRunner.class)
public class VeplayerModuleTest {
    /**
     * These are fully qualified names, as JS sends them in serviceName. An unknown name fails with
     * "invalid class name", as unknownClassAndMissingInstanceFail checks.
     */
    private static final String MODEL = VideoModelImpl.class.getName();
    private static final String ENGINE = "com.ss.ttvideoengine.TTVideoEngine";
    private static final String CALLBACK = "com.ss.ttvideoengine.VideoEngineCallback";
    private static final String LISTENER = "com.ss.ttvideoengine.strategy.EngineStrategyListener";
    /**
     * JUnit builds a new test object for each test, so no instances or events carry over between
     * tests.
     */
    private final VeplayerJs js = new VeplayerJs();

    @After
    public void close() {
        js.close();
    }

    @Test
    public void createCallReadSetAndDestroyAnObject() {
        // durationInS starts at 30 and is set to 45 below, so reading "45" proves the set reached
        // the object.
        JSONObject json = new JSONObject().fluentPut("videoId", "v1").fluentPut("durationInS", 30);
        JSONObject created = js.newInstance(MODEL, "m1", json);
        assertEquals("success", created.getString("status"));
        assertEquals("m1", VeplayerJs.idOf(created));

        // toString's msg is itself a JSON string of the model, so it is parsed a second time to
        // read videoId.
        assertEquals("v1", JSON.parseObject(js.invoke(MODEL, "m1", "toString").getString("msg")).getString("videoId"));
        // The new value is the single argument of instance_member_set.
        js.call(msg("instance_member_set", MODEL, 45).fluentPut("_instanceId", "m1").fluentPut("memberName", "durationInS"));
        assertEquals("45", js.member("m1", "durationInS").getString("msg"));
        // instance_properties_get answers with every property of the instance as an object in msg.
        JSONObject props = js.call(msg("instance_properties_get", MODEL).fluentPut("_instanceId", "m1"));
        assertEquals("v1", props.getJSONObject("msg").getString("videoId"));

        assertEquals("success", js.call(msg("destroy_instance", "-").fluentPut("_instanceId", "m1")).getString("status"));
        // Once destroyed, the id no longer resolves: the call fails and its message names the id.
        JSONObject afterDestroy = js.invoke(MODEL, "m1", "toString");
        assertEquals("failed", afterDestroy.getString("status"));
        assertTrue(afterDestroy.getString("msg").contains("m1"));
    }

    /** An enum sent by its value field, where the first constant's ordinal is the second one's value. */
    public enum Quality {
        LOW(2), HIGH(0);

        private final int value;

        Quality(int value) {
            this.value = value;
        }
    }

    @Test
    public void nullReachesAConstructor() {
        // The null third argument must still let a constructor be chosen, and videoId "v2" from
        // the first argument is read back.
        assertEquals("success", js.newInstance(MODEL, "m2", "v2", 60, null).getString("status"));
        assertEquals("v2", JSON.parseObject(js.invoke(MODEL, "m2", "toString").getString("msg")).getString("videoId"));
    }

    @Test
    public void enumIsFoundByItsValueFieldBeforeAnyOrdinal() {
        JSONObject high = new JSONObject().fluentPut("_type", "enum").fluentPut("_enumName", Quality.class.getName()).fluentPut("_value", 0);
        // LOW has ordinal 0 and value 2, while HIGH has value 0. Matching _value 0 against
        // ordinals first would answer LOW, so "HIGH" proves the value field is tried first.
        // Objects.toString returns the constant's name.
        assertEquals("HIGH", js.plain("java.util.Objects", "toString", high).getString("msg"));
    }

    @Test
    public void primitiveArraysReachJsAsLists() {
        // trimStateSet keeps the first newSize entries: [1,2,3] trimmed to 2 gives [1,2]. This
        // needs the JSON array to arrive as an int[] and the int[] result to come back as a list.
        JSONObject ints = js.plain("android.util.StateSet", "trimStateSet", new JSONArray().fluentAdd(1).fluentAdd(2).fluentAdd(3), 2);
        assertEquals(List.of(1, 2), ints.getJSONArray("msg"));
        String hex = idOf(js.plain("java.util.HexFormat", "of"));
        // parseHex("0aff") gives the bytes 0x0a and 0xff, which as signed Java bytes are 10 and
        // -1.
        assertEquals(List.of(10, -1), js.invoke("-", hex, "parseHex", "0aff").getJSONArray("msg"));
    }

    @Test
    public void asynchronousVariableIsAnsweredWithoutAClass() throws Exception {
        // No class is named ("-") and the variable name matches nothing, yet the asynchronous path
        // still answers success.
        JSONObject answer = js.callAsync(msg("var_get", "-").fluentPut("memberName", "NotASyncVariable"));
        assertEquals("success", answer.getString("status"));
    }

    /** A 4x4 PNG on disk. */
    private static File png() throws IOException {
        // Each call makes a new file, which is removed only when the JVM exits.
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 4x4 ARGB bitmap is encoded; PNG is lossless, so the quality 100 has no
            // effect.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The image argument JS sends for a file. */
    private static JSONObject image(File file) {
        return new JSONObject().fluentPut("uri", "file://" + file.getPath());
    }

    /** Whether this process holds the file open (Linux lists a process's open files in /proc/self/fd). */
    private static boolean isOpen(File file) throws IOException {
        // /proc/self/fd links point to resolved paths, so the file is compared by its canonical
        // path; a symlinked temp directory would otherwise never match.
        Path path = file.getCanonicalFile().toPath();
        // This works only on Linux; without /proc, opening the directory throws and the test
        // errors.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(path)) return true;
                } catch (IOException closedMeanwhile) {
                    // the listing's own descriptor, or one closed since
                }
            }
        }
        return false;
    }

    @Test
    public void imageArgumentsOfSynchronousCallsAreLoadedFirst() throws IOException {
        File png = png();
        // createScaledBitmap(src, 2, 2, false) needs src to be a Bitmap already. The answer is an
        // instance reference whose width, 2, proves the scaling happened.
        JSONObject scaled = js.plain(Bitmap.class.getName(), "createScaledBitmap", image(png), 2, 2, false);
        assertEquals(2, js.invoke("-", idOf(scaled), "getWidth").getIntValue("msg"));
        assertEquals("success", js.newInstance("android.graphics.drawable.BitmapDrawable", "drawable-s", image(png)).getString("status"));
        assertEquals("instance", js.invoke("-", "drawable-s", "getBitmap").getJSONObject("msg").getString("_type"));
        // No descriptor of this process still points at the file, so loading it also closed it.
        assertFalse(isOpen(png));
    }

    @Test
    public void imageArgumentsOfAsynchronousCallsAreLoadedFirst() throws Exception {
        File png = png();
        // The message is built by hand because callAsync takes a whole message. It is the same
        // plain_api_call that plain sends synchronously.
        JSONObject scaled = js.callAsync(msg("plain_api_call", Bitmap.class.getName(), image(png), 2, 2, false)
                .fluentPut("methodName", "createScaledBitmap"));
        assertEquals(2, js.invoke("-", idOf(scaled), "getWidth").getIntValue("msg"));
        JSONObject drawable = js.callAsync(msg("new_instance", "android.graphics.drawable.BitmapDrawable", image(png))
                .fluentPut("_instanceId", "drawable-a"));
        assertEquals("drawable-a", idOf(drawable));
        assertEquals("instance", js.invoke("-", "drawable-a", "getBitmap").getJSONObject("msg").getString("_type"));
    }

    /**
     * JS listens with listenerId; the SDK asks it for a pre-render engine on its own thread, where the listener waits
     * for JS. Returns the SDK's call, once JS has received the event.
     */
    private CompletableFuture<JSONObject> preRenderEngineAskedOf(String listenerId) throws InterruptedException {
        // The array lists the names this listener forwards to JS. The invocation below yields an
        // event named "onPreRenderEngineCreated", as the callers read it.
        js.newInstance(LISTENER, listenerId, new JSONArray().fluentAdd("onPreRenderEngineCreated"));
        // The call runs on the common pool because it blocks until JS answers, and the test thread
        // must stay free to send that answer.
        CompletableFuture<JSONObject> engine = CompletableFuture.supplyAsync(() -> {
            // A Mockito static mock is active only on the thread that opened it, so it is opened
            // here, on the thread that builds the event's arguments.
            try (MockedStatic<Arguments> ignored = JsSide.mockArguments()) {
                // The cast makes args [null] instead of a null varargs array.
                return js.invoke(LISTENER, listenerId, "createPreRenderEngine", (Object) null);
            }
        });
        // Polls every 10 ms for up to 10 s. The future is returned even if no event came, so that
        // case shows up as a failure in the caller.
        long deadline = System.currentTimeMillis() + 10_000;
        while (js.eventsOf(listenerId).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return engine;
    }

    @Test
    public void synchronousEventWaitsForTheJsAnswer() throws Exception {
        CompletableFuture<JSONObject> engine = preRenderEngineAskedOf("l1");
        JSONObject event = js.eventsOf("l1").get(0);
        assertEquals("onPreRenderEngineCreated", event.getString("serviceName"));
        // waitResult true marks an event whose sender is blocked until JS answers.
        assertTrue(event.getBooleanValue("waitResult"));
        // The engine handed to JS as the event's first argument; its id must be what the blocked
        // call finally returns.
        String engineId = event.getJSONArray("args").getJSONObject(0).getString("_instanceId");

        // The answer is matched to the waiting call by the listener's _instanceId and the event's
        // _traceId, and it carries JS's own status and msg as its single argument.
        JSONObject answer = msg("instance_event_result", "-", new JSONObject().fluentPut("status", "success").fluentPut("msg", true))
                .fluentPut("_instanceId", "l1").fluentPut("_traceId", event.getString("_traceId"));
        assertEquals("success", js.call(answer).getString("status"));
        // The blocked invoke returns only after the answer is accepted, and it answers with a
        // reference to the same engine.
        assertEquals(engineId, VeplayerJs.idOf(engine.get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void synchronousEventStopsWaitingWhenJsDestroysTheListener() throws Exception {
        CompletableFuture<JSONObject> engine = preRenderEngineAskedOf("l2");
        // Exactly one event has been sent, so the call is now blocked, waiting for JS.
        assertEquals(1, js.eventsOf("l2").size());

        assertEquals("success", js.call(msg("destroy_instance", "-").fluentPut("_instanceId", "l2")).getString("status"));
        // Destroying the listener releases the wait: the call ends with success within 5 seconds
        // instead of hanging.
        assertEquals("success", engine.get(5, TimeUnit.SECONDS).getString("status"));
    }

    @Test
    public void listenerHandedBackByJavaIsTheOneJsMade() {
        // The "ApplicationContext" variable stands in for the engine constructor's Context
        // argument.
        js.newInstance(ENGINE, "engine-h", variable("ApplicationContext"));
        js.newInstance(CALLBACK, "cb-h", new JSONArray().fluentAdd("onPrepared"));
        js.invoke(ENGINE, "engine-h", "setVideoEngineCallback", ref("cb-h"));
        // Reading the engine's private field answers with ref id "cb-h", so the listener Java
        // holds maps back to the id JS created it with.
        assertEquals("cb-h", idOf(js.member("engine-h", "mVideoEngineCallback")));
    }

    @Test
    public void listenerAnswersFalseForABooleanMethodItDoesNotListenTo() {
        VeplayerView view = js.view("view-l", "SurfaceView");
        // An empty name array, so this listener forwards no method to JS.
        js.newInstance("android.view.View$OnLongClickListener", "long-l", new JSONArray());
        // "$View" with a viewId addresses the VeplayerView, and the call lands on its subView, the
        // view that performLongClick is then called on.
        JSONObject set = msg("instance_method_invoke", "$View", ref("long-l"))
                .fluentPut("_instanceId", "view-l").fluentPut("methodName", "setOnLongClickListener");
        assertEquals("success", js.call(set).getString("status"));
        // performLongClick returns onLongClick's result. A boolean method the listener does not
        // forward answers false.
        assertFalse(view.subView.performLongClick());
    }

    @Test
    public void eventArgumentWithAnEmptyFieldReachesJsAsJson() {
        js.newInstance(CALLBACK, "cb-e", new JSONArray().fluentAdd("onError"));
        // An Error with code 5 and description "lost"; its description is then set to null, so the
        // event argument has an empty field.
        js.newInstance("com.ss.ttvideoengine.utils.Error", "error-e", 5, "lost");
        js.call(msg("instance_member_set", "-", (Object) null).fluentPut("_instanceId", "error-e").fluentPut("memberName", "description"));

        js.invoke(CALLBACK, "cb-e", "onError", ref("error-e"));
        // The Error reaches JS as JSON: its fields (code 5) together with its _instanceId, despite
        // the null description.
        JSONObject error = js.eventsOf("cb-e").get(0).getJSONArray("args").getJSONObject(0);
        assertEquals(5, error.getIntValue("code"));
        assertEquals("error-e", error.getString("_instanceId"));
    }

    @Test
    public void unknownClassAndMissingInstanceFail() {
        JSONObject unknown = js.newInstance("com.example.NoSuchPlayer", "x1");
        assertEquals("failed", unknown.getString("status"));
        assertTrue(unknown.getString("msg").contains("invalid class name"));
        // The engine class exists, so only the missing instance "nobody" makes this call fail.
        assertEquals("failed", js.invoke(ENGINE, "nobody", "play").getString("status"));
    }

    @Test
    public void viewsOfEachKindAreFoundThroughView() {
        // The kind prop picks the subView's class.
        VeplayerView surface = js.view("s1", "SurfaceView");
        VeplayerView texture = js.view("t1", "TextureView");
        assertTrue(surface.subView instanceof SurfaceView);
        assertTrue(texture.subView instanceof TextureView);
        // a SurfaceView is ready at once, a TextureView only once its texture exists
        assertEquals(1, js.viewEvents.size());

        for (String id : new String[]{"s1", "t1"}) {
            // The same setVisibility call, with View.INVISIBLE as its argument, works for both
            // kinds of view through its $View reference.
            JSONObject hide = msg("instance_method_invoke", "$View", View.INVISIBLE)
                    .fluentPut("_instanceId", id).fluentPut("methodName", "setVisibility");
            assertEquals("success", js.call(hide).getString("status"));
        }
        // The subView changed, as the $View call targets it.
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
        // Collects each answer's status in call order, so a missing answer shows up as a shorter
        // list.
        Callback callback = args -> answers.add(JSON.parseObject((String) args[0]).getString("status"));

        js.module.call(toString, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The first call runs only once the looper is idled, and it succeeds.
        assertEquals(List.of("success"), answers);

        // JS tears the engine down (the screen is left) before the posted call has run
        js.module.call(toString, callback);
        // destroyApiEngine runs before the looper is idled, so the posted call finds no engine. It
        // must still invoke the callback, with "failed", or the list would hold a single entry.
        js.module.destroyApiEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success", "failed"), answers);
    }
}
