/*
 * Calls the player helper's jobs through VeplayerJs the way JS does. Instances are created under
 * string ids, static (plain) and instance methods are invoked, and the status and msg fields of
 * each JSON reply are read. Listeners are created from JS with the names of the methods they
 * forward, and eventsOf returns what each one emitted, in order. Each test uses its own ids, and
 * close releases the bridge state after every test.
 */
package com.volcengine.reactnative.veplayer;

import static com.volcengine.reactnative.veplayer.VeplayerJs.enumArg;
import static com.volcengine.reactnative.veplayer.VeplayerJs.idOf;
import static com.volcengine.reactnative.veplayer.VeplayerJs.ref;
import static com.volcengine.reactnative.veplayer.VeplayerJs.variable;
import static com.volcengine.reactnative.veplayer.VeplayerJs.viewRef;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ss.ttvideoengine.Resolution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** The player jobs as JS reaches them through the bridge: binding, players, models, preload, observers, download. */
@RunWith(RobolectricTestRunner.class)
public class VePlayerHelperTest {
    private static final String HELPER = VePlayerHelper.class.getName();
    private static final String ENGINE = "com.ss.ttvideoengine.TTVideoEngine";
    private static final String CALLBACK = "com.ss.ttvideoengine.VideoEngineCallback";
    private final VeplayerJs js = new VeplayerJs();

    @After
    public void close() {
        js.close();
    }

    /**
     * Listener method names, in the array form the listener constructors take.
     */
    private static JSONArray events(String... names) {
        return new JSONArray().fluentAddAll(List.of(names));
    }

    private static JSONObject stream(String cacheKey, int resolution, int bitrate) {
        return new JSONObject().fluentPut("url", "http://127.0.0.1/" + cacheKey + ".mp4").fluentPut("cacheKey", cacheKey)
                .fluentPut("resolution", resolution).fluentPut("bitrate", bitrate).fluentPut("width", 640).fluentPut("height", 360);
    }

    /** A model of video "vid-2" in 360p and 720p, built from the JSON JS sends; its id. */
    private String twoResolutionModel() {
        JSONObject json = new JSONObject().fluentPut("videoId", "vid-2").fluentPut("durationInS", 12)
                .fluentPut("streamItems", new JSONArray().fluentAdd(stream("k360", 0, 500_000)).fluentAdd(stream("k720", 2, 1_500_000)));
        js.newInstance(VideoModelImpl.class.getName(), "impl-2", json);
        // VideoModelImpl holds the JSON, and createVideoModel turns it into the model object that
        // preload items take; its instance id is returned.
        return idOf(js.plain(VideoModelImpl.class.getName(), "createVideoModel", ref("impl-2")));
    }

    private List<String> names(String listenerId) {
        return js.eventsOf(listenerId).stream().map(e -> e.getString("serviceName")).collect(Collectors.toList());
    }

    /** JS binds a new engine "engine-n" to a new view "view-n" of this kind; the answer's status. */
    private String bindNewEngineToNewView(String kind, String n) {
        js.view("view-" + n, kind);
        js.newInstance(ENGINE, "engine-" + n, variable("ApplicationContext"));
        // The reply's status is success or failed; the tests check both.
        return js.plain(HELPER, "engineBindView", ref("engine-" + n), viewRef("view-" + n)).getString("status");
    }

    @Test
    public void engineIsBoundToTheViewAndKeptByName() {
        assertEquals("success", bindNewEngineToNewView("SurfaceView", "1"));
        // A bound SurfaceView leaves the engine holding a surface holder, which reads back as an
        // instance reference.
        assertEquals("instance", js.member("engine-1", "mSurfaceHolder").getJSONObject("msg").getString("_type"));

        js.plain(HELPER, "setPlayer", "main", ref("engine-1"));
        assertEquals("engine-1", idOf(js.plain(HELPER, "getPlayer", "main")));
        // An unknown name gives a null msg rather than an error.
        assertNull(js.plain(HELPER, "getPlayer", "other").get("msg"));
        assertTrue(js.plain(HELPER, "viewHasRegister", "view-1").getBooleanValue("msg"));
    }

    @Test
    public void textureViewWithoutItsTextureIsRefused() {
        // A TextureView without its surface texture gives no surface, so binding fails and the
        // engine is left with no surface.
        assertEquals("failed", bindNewEngineToNewView("TextureView", "2"));
        assertNull(js.member("engine-2", "mSurface").get("msg"));
    }

    @Test
    public void autoResolutionOfAPreloadItemIsTheStartupConfigsChoice() {
        String model = twoResolutionModel();
        // startup config: default 1080p capped at 720p on wifi
        String config = idOf(js.plain(HELPER, "createStartupConfig", enumArg(Resolution.class, "ExtremelyHigh"),
                enumArg(Resolution.class, "SuperHigh"), null, 1080, 1920, 0, 0, null, null));
        // The item asks for Auto. Resolving it against the config must give SuperHigh, the
        // config's cap, compared by ordinal because mResolution reads back as an int.
        js.newInstance("com.ss.ttvideoengine.PreloaderVideoModelItem", "item-2", ref(model), enumArg(Resolution.class, "Auto"), 4096);
        js.plain(HELPER, "setPreloaderVideoModelItemResolution", ref("item-2"), enumArg(Resolution.class, "Auto"), ref(config));
        assertEquals(Resolution.SuperHigh.ordinal(), js.member("item-2", "mResolution").getIntValue("msg"));
    }

    @Test
    public void preloadTaskProgressReachesJs() {
        js.newInstance("com.ss.ttvideoengine.IPreLoaderItemCallBackListener", "preload-l", events("preloadItemInfo"));
        js.newInstance("com.ss.ttvideoengine.PreloaderURLItem", "url-item", "key-1", "vid-1", 2048,
                new JSONArray().fluentAdd("http://127.0.0.1/a.mp4"));
        js.invoke("-", "url-item", "setCallBackListener", ref("preload-l"));

        // Adding the task fires preloadItemInfo on the item's listener before the call returns, so
        // the event can be read on the next line.
        js.plain(HELPER, "addTaskByUrlItem", ref("url-item"));

        JSONObject info = js.eventsOf("preload-l").get(0).getJSONArray("args").getJSONObject(0);
        assertEquals(2, info.getIntValue("key"));
        assertEquals("key-1", info.getString("cacheKey"));
        assertEquals("vid-1", info.getString("vid"));
        // The cache size arrives as a string, not a number.
        assertEquals("2048", info.getString("cacheSizeFromZero"));
    }

    @Test
    public void preloadOfAVidThatCannotBeFetchedReportsTheError() {
        js.newInstance("com.ss.ttvideoengine.IPreLoaderItemCallBackListener", "preload-e", events("preloadItemInfo"));
        js.newInstance("com.ss.ttvideoengine.PreloaderVidItem", "vid-item", "vid-9", "auth", enumArg(Resolution.class, "High"), 1024);
        js.invoke("-", "vid-item", "setCallBackListener", ref("preload-e"));

        js.plain(HELPER, "addTaskByVidItem", ref("vid-item"));

        JSONObject info = js.eventsOf("preload-e").get(0).getJSONArray("args").getJSONObject(0);
        // A vid item that cannot be fetched reports key 3 instead of 2, and its error message
        // names the vid.
        assertEquals(3, info.getIntValue("key"));
        assertTrue(info.getString("errorMessage").contains("vid-9"));
    }

    @Test
    public void bothObserversHearThePlayerUntilOneIsRemoved() {
        js.newInstance(ENGINE, "engine-3", variable("ApplicationContext"));
        js.newInstance("com.volcengine.reactnative.veplayer.events.PlayerMultiObserver", "observer");
        // The multi-observer forwards the engine's callbacks to every observer added under its id.
        js.invoke("-", "observer", "setupPlayer", ref("engine-3"));
        for (String id : new String[]{"obs-a", "obs-b"}) {
            js.newInstance(CALLBACK, id, events("onPrepared", "onPlaybackStateChanged"));
            js.invoke("-", "observer", "addObserverForCallback", id, ref(id));
        }

        js.invoke(ENGINE, "engine-3", "play");
        assertEquals(List.of("onPrepared", "onPlaybackStateChanged"), names("obs-a"));
        assertEquals(List.of("onPrepared", "onPlaybackStateChanged"), names("obs-b"));
        // The second event is the state change, sent as an instance event: its first argument is
        // the engine reference and its second is the state, 1 after play.
        JSONObject playing = js.eventsOf("obs-b").get(1);
        assertEquals("instance_event_emit", playing.getString("callType"));
        assertEquals("engine-3", playing.getJSONArray("args").getJSONObject(0).getString("_instanceId"));
        assertEquals(1, playing.getJSONArray("args").getIntValue(1));

        // obs-a is removed by its id, so pause reaches only obs-b. obs-a stays at two events while
        // obs-b gets a third with state 2.
        js.invoke("-", "observer", "removeObserver", "obs-a");
        js.invoke(ENGINE, "engine-3", "pause");
        assertEquals(2, names("obs-a").size());
        assertEquals(2, js.eventsOf("obs-b").get(2).getJSONArray("args").getIntValue(1));
    }

    @Test
    public void downloadReportsToTheListenerAndTheTaskList() {
        String listener = "com.ss.ttvideoengine.download.IDownloaderListener";
        js.newInstance(listener, "dl", events("downloaderStateChanged", "downloaderDidComplete", "downloaderDidLoadAllTask"));
        js.plain(DownloadHelper.class.getName(), "setListener", ref("dl"));
        js.newInstance("com.ss.ttvideoengine.download.DownloadURLTask", "task-1", "key-d", "vid-d",
                new JSONArray().fluentAdd("http://127.0.0.1/d.mp4"));

        // Resuming runs the download to completion at once, and the listener sees a state change
        // before and after the completion.
        js.invoke("-", "task-1", "resume");
        assertEquals(List.of("downloaderStateChanged", "downloaderDidComplete", "downloaderStateChanged"), names("dl"));
        assertEquals("key-d", js.plain(DownloadHelper.class.getName(), "getKeyFromTask", ref("task-1")).getString("msg"));
        // A URL task carries no resolution, so this comes back null.
        assertNull(js.plain(DownloadHelper.class.getName(), "getResolutionFromTask", ref("task-1")).get("msg"));

        js.newInstance(DownloadHelper.LoadAllTaskCallback.class.getName(), "all", events("onResult"));
        js.plain(DownloadHelper.class.getName(), "loadAllTasks", ref("all"), variable("ApplicationContext"));
        // The first argument of onResult is the task list, and the created task appears in it
        // under its instance id. The listener also gets downloaderDidLoadAllTask as its fourth
        // event.
        JSONArray tasks = js.eventsOf("all").get(0).getJSONArray("args").getJSONArray(0);
        assertNotNull(tasks);
        assertTrue(tasks.stream().anyMatch(t -> "task-1".equals(((JSONObject) t).getString("_instanceId"))));
        assertEquals("downloaderDidLoadAllTask", names("dl").get(3));
    }
}
