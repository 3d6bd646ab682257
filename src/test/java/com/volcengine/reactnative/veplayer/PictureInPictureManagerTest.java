/*
 * Exercises the picture-in-picture manager end to end through the VeplayerJs bridge helper. Before
 * each test it sets up the singleton manager, a JS listener that forwards four of its callbacks,
 * and an engine bound to a SurfaceView. Each test sets the type to floating or system, hands the
 * manager the engine and view with setupPlayer, then calls startPictureInPicture and reads the msg
 * field of the reply. Floating mode starts FloatingWindowService, which adds a window read back
 * through Robolectric shadows; system mode puts the resumed host activity into PiP. After each
 * test, reset stops PiP and closes the floating window, so the singleton carries no state into the
 * next test.
 */
package com.volcengine.reactnative.veplayer;

import static com.volcengine.reactnative.veplayer.VeplayerJs.idOf;
import static com.volcengine.reactnative.veplayer.VeplayerJs.ref;
import static com.volcengine.reactnative.veplayer.VeplayerJs.variable;
import static com.volcengine.reactnative.veplayer.VeplayerJs.viewRef;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.uimanager.ThemedReactContext;
import com.renbenix.MainActivity;
import com.volcengine.VolcApiEngine.R;
import com.volcengine.VolcApiEngine.pip.FloatingWindowHelper;
import com.volcengine.VolcApiEngine.pip.FloatingWindowService;
import com.volcengine.reactnative.veplayer.pictureInpicture.PictureInPictureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Moving a playing video into the floating window or into the system picture-in-picture mode, as JS drives it through
 * the bridge: the manager, a JS listener that listens to some of its methods only, and an engine bound to a view.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureInPictureManagerTest {
    /**
     * Class names used as the target of bridge calls; instance calls pass the instance id next to
     * them.
     */
    private static final String PIP = PictureInPictureManager.class.getName();
    private static final String ENGINE = "com.ss.ttvideoengine.TTVideoEngine";
    private final Application app = RuntimeEnvironment.getApplication();
    private final VeplayerJs js = new VeplayerJs();
    /**
     * The singleton manager's instance id as the bridge knows it, taken from the reply to
     * getInstance.
     */
    private String pip;

    @Before
    public void playerAndListener() {
        pip = idOf(js.plain(PIP, "getInstance"));
        // The listener is created from JS with the method names it forwards; its other methods
        // send nothing, so told() sees only these four.
        js.newInstance(PIP + "$Listener", "pip-l", new JSONArray().fluentAdd("onStartPictureInPicture")
                .fluentAdd("onStopPictureInPicture").fluentAdd("onClickPictureInPictureCloseBtn").fluentAdd("onError"));
        js.invoke(PIP, pip, "setListener", ref("pip-l"));
        js.view("view-p", "SurfaceView");
        js.newInstance(ENGINE, "engine-p", variable("ApplicationContext"));
        // Bound once here; tests that need the player inside a real activity bind the engine again
        // to their own view.
        js.plain(VePlayerHelper.class.getName(), "engineBindView", ref("engine-p"), viewRef("view-p"));
    }

    @After
    public void reset() {
        // The manager is a singleton shared across tests, so it is stopped here along with the
        // helper's window.
        PictureInPictureManager.getInstance().stopPictureInPicture();
        FloatingWindowHelper.getInstance().closeFloatingWindow(app);
        js.close();
    }

    /** JS hands the manager the engine and the view (`$View` is its render view), then asks it to start. */
    private JSONObject start(String type) {
        js.invoke(PIP, pip, "setPictureInPictureType", type);
        js.invoke(PIP, pip, "setupPlayer", ref("engine-p"), variable("ApplicationContext"), "SurfaceView", viewRef("view-p"));
        return js.invoke(PIP, pip, "startPictureInPicture");
    }

    private List<String> told() {
        // Names of the listener methods that were called, in call order.
        return js.eventsOf("pip-l").stream().map(e -> e.getString("serviceName")).collect(Collectors.toList());
    }

    private ServiceController<FloatingWindowService> startedWindowService() {
        // Takes the next service intent the app started; Robolectric consumes it, so a later call
        // sees the one after it or null.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        // Runs the service's create and start with that intent, using flags 0 and start id 1; this
        // is when the floating window is added.
        return Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
    }

    /** The window the floating window service added last. */
    private View floatingWindow() {
        // The window manager shadow keeps every added view in order, so the last entry is the
        // floating window.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        return windows.get(windows.size() - 1);
    }

    private int playbackState() {
        // The engine reports its state as an int in msg; these tests expect 1 after play and 2
        // after pause.
        return js.invoke(ENGINE, "engine-p", "getPlaybackState").getIntValue("msg");
    }

    @Test
    public void floatingWindowOpensWithItsControlsAndCloses() {
        // With overlay permission granted, start opens the window directly instead of asking
        // first.
        ShadowSettings.setCanDrawOverlays(true);
        js.invoke(ENGINE, "engine-p", "play");

        assertTrue(start("floating").getBooleanValue("msg"));
        ServiceController<FloatingWindowService> service = startedWindowService();
        View window = floatingWindow();
        // Every control must be present in the inflated window layout.
        for (int id : new int[]{R.id.surface_view, R.id.play_btn, R.id.pause_btn, R.id.close_btn, R.id.new_window_btn, R.id.progress_bar}) {
            assertNotNull(window.findViewById(id));
        }
        assertTrue(window.findViewById(R.id.surface_view) instanceof TextureView); // the manager's default config
        assertEquals(List.of("onStartPictureInPicture"), told());
        // Reports true only while the window is open; after close it reports false.
        assertTrue(js.invoke(PIP, pip, "isPictureInPictureActive").getBooleanValue("msg"));

        window.findViewById(R.id.pause_btn).performClick();
        assertEquals(2, playbackState());
        window.findViewById(R.id.play_btn).performClick();
        assertEquals(1, playbackState());

        window.findViewById(R.id.close_btn).performClick();
        // The service is destroyed by hand. After that, the listener has heard the close click
        // before the stop, and the player is left paused.
        service.destroy();
        assertEquals(List.of("onStartPictureInPicture", "onClickPictureInPictureCloseBtn", "onStopPictureInPicture"), told());
        assertEquals(2, playbackState());
        assertFalse(js.invoke(PIP, pip, "isPictureInPictureActive").getBooleanValue("msg"));
    }

    @Test
    public void floatingWindowTakesNoKeysAndIsNotRestartedWithoutItsStarter() {
        ShadowSettings.setCanDrawOverlays(true);
        js.invoke(ENGINE, "engine-p", "play");
        assertTrue(start("floating").getBooleanValue("msg"));
        Intent started = shadowOf(app).getNextStartedService();
        // Only created, not started, so onStartCommand can be called directly and its return value
        // read.
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class, started).create().get();
        // the system restarts a sticky service after its process died, with no intent
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));
        // back and typing stay with the app the user works in
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingWindow().getLayoutParams();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void withoutOverlayPermissionItIsAskedForAndTheAnswerActedOn() {
        ShadowSettings.setCanDrawOverlays(false);
        js.invoke(ENGINE, "engine-p", "play");
        // Without permission, start returns false and opens the helper's AssistantActivity to ask
        // instead.
        assertFalse(start("floating").getBooleanValue("msg"));

        // denied
        FloatingWindowHelper.AssistantActivity asking = askedForPermission();
        // The settings screen answers cancel: the asking activity finishes, onError is reported
        // with 2 as its first argument, and no service is started.
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(asking.isFinishing());
        assertEquals(List.of("onError"), told());
        assertEquals(2, js.eventsOf("pip-l").get(0).getJSONArray("args").getIntValue(0));
        assertNull(shadowOf(app).getNextStartedService());

        // granted: the window is opened again with the manager's config
        js.invoke(PIP, pip, "requestOverlayPermission", variable("ApplicationContext"));
        asking = askedForPermission();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        startedWindowService();
        assertEquals(List.of("onError", "onStartPictureInPicture"), told());
    }

    private FloatingWindowHelper.AssistantActivity askedForPermission() {
        // The request is an activity started from the application context; building it runs
        // onCreate, which opens the system overlay settings screen for a result.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingWindowHelper.AssistantActivity.class.getName(), request.getComponent().getClassName());
        FloatingWindowHelper.AssistantActivity activity =
                Robolectric.buildActivity(FloatingWindowHelper.AssistantActivity.class, request).create().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        return activity;
    }

    @Test
    public void systemPictureInPictureOfMainActivityOnceThePlayerPlays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resumed in the React context so that this is the activity that enters PiP.
        js.context.onHostResume(main);

        assertFalse(start("system").getBooleanValue("msg")); // paused
        assertFalse(main.isInPictureInPictureMode());

        js.invoke(ENGINE, "engine-p", "play");
        // The setup from the first attempt still holds, so only start is called again, and now it
        // succeeds.
        JSONObject started = js.invoke(PIP, pip, "startPictureInPicture");
        assertEquals("success", started.getString("status"));
        assertTrue(started.getBooleanValue("msg"));
        assertTrue(main.isInPictureInPictureMode());
        assertEquals("onStartPictureInPicture", told().get(0));
    }

    /** A view group of the screen that runs {@link #during} once, inside the window's next layout pass. */
    private static final class Screen extends FrameLayout {
        /**
         * Set by a test and run once, during the next layout pass.
         */
        Runnable during;

        Screen(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Read and cleared before running, so a layout started from inside the runnable cannot
            // run it twice; it runs before the children are laid out.
            Runnable run = during;
            during = null;
            if (run != null) run.run();
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Test
    public void systemPictureInPictureKeepsThePlayerInFrontThroughReLayoutAndGivesItBackOnExit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        js.context.onHostResume(main);
        ViewGroup content = main.findViewById(android.R.id.content);
        View other = content.getChildAt(0);
        Screen screen = new Screen(main);
        content.addView(screen);
        // A real player view inside the activity, built through the view manager so that it owns
        // the subView the manager moves.
        VeplayerView player = js.viewManager.createViewInstance(new ThemedReactContext(js.context, main, null, -1));
        js.viewManager.setViewId(player, "view-m");
        js.viewManager.setKind(player, "SurfaceView");
        screen.addView(player);
        js.plain(VePlayerHelper.class.getName(), "engineBindView", ref("engine-p"), viewRef("view-m"));
        js.invoke(PIP, pip, "setPictureInPictureType", "system");
        js.invoke(PIP, pip, "setupPlayer", ref("engine-p"), variable("ApplicationContext"), "SurfaceView", viewRef("view-m"));
        js.invoke(ENGINE, "engine-p", "play");

        assertTrue(js.invoke(PIP, pip, "startPictureInPicture").getBooleanValue("msg"));
        // In PiP, the player's render view is moved up to the content root and the other content
        // is hidden.
        assertSame(content, player.subView.getParent());
        assertEquals(View.GONE, other.getVisibility());

        // React Native re-lays out the screen, detaching and re-attaching the player, while the activity stays in PiP
        screen.removeView(player);
        screen.addView(player);
        // Idling runs the re-attach work; afterwards the render view must still be in the content
        // root and the other content still hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(content, player.subView.getParent());
        assertEquals(View.GONE, other.getVisibility());

        // the system leaves PiP while the window is being laid out
        screen.during = () -> main.onPictureInPictureModeChanged(false, main.getResources().getConfiguration());
        // requestLayout followed by idle runs the layout pass, so the PiP exit happens inside
        // Screen.onLayout.
        screen.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // On exit, the render view goes back into the player and the hidden content is shown
        // again.
        assertSame(player, player.subView.getParent());
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    /** A host activity that keeps the picture-in-picture params it is given, as the system does. */
    public static class ParamsActivity extends ComponentActivity {
        /**
         * The last params passed in, kept so the test can read isAutoEnterEnabled back.
         */
        PictureInPictureParams params;

        @Override
        public void setPictureInPictureParams(PictureInPictureParams params) {
            super.setPictureInPictureParams(params);
            this.params = params;
        }
    }

    @Test
    public void leavingSystemTypeTurnsAutoEnterOffOnTheActivity() {
        ParamsActivity host = Robolectric.buildActivity(ParamsActivity.class).setup().get();
        js.context.onHostResume(host);
        js.invoke(PIP, pip, "setPictureInPictureType", "system");
        js.invoke(PIP, pip, "setupPlayer", ref("engine-p"), variable("ApplicationContext"), "SurfaceView", viewRef("view-p"));
        // While the type is system, auto-enter is written into the host activity's params.
        js.invoke(PIP, pip, "setAutoEnterEnabled", true);
        assertTrue(host.params.isAutoEnterEnabled());

        // Switching to floating writes new params with auto-enter off.
        js.invoke(PIP, pip, "setPictureInPictureType", "floating");
        assertFalse(host.params.isAutoEnterEnabled());
    }
}
