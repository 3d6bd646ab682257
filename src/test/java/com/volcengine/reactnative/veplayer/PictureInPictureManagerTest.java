package com.volcengine.reactnative.veplayer.pictureInpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.R;
import com.volcengine.VolcApiEngine.pip.FloatingWindowHelper;
import com.volcengine.VolcApiEngine.pip.FloatingWindowService;
import com.volcengine.VolcApiEngine.pip.IFloatingWindowHelper;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Moving a playing video into the floating window or into the system picture-in-picture mode. */
@RunWith(RobolectricTestRunner.class)
public class PictureInPictureManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PictureInPictureManager pip = PictureInPictureManager.getInstance();
    private final TTVideoEngine player = new TTVideoEngine(app);
    private final List<String> told = new ArrayList<>();

    @Before
    public void playing() {
        pip.setPictureInPictureType("floating");
        player.play();
        pip.setListener(new PictureInPictureManager.Listener() {
            @Override public void onStartPictureInPicture() { told.add("start"); }
            @Override public void onStopPictureInPicture() { told.add("stop"); }
            @Override public void onClickPictureInPictureCloseBtn(Context context) { told.add("close"); }
            @Override public void onError(int code, Map<String, Object> extra) { told.add("error " + code); }
        });
    }

    @After
    public void reset() {
        pip.stopPictureInPicture();
        FloatingWindowHelper.getInstance().closeFloatingWindow(app);
    }

    private ServiceController<FloatingWindowService> startedWindowService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void floatingWindowOpensWithItsControlsAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        pip.setupPlayer(player, app, "SurfaceView", new SurfaceView(app));

        assertTrue(pip.startPictureInPicture(new IFloatingWindowHelper.Config(16f / 9f, 0, 0, 0, false, false)));
        ServiceController<FloatingWindowService> service = startedWindowService();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        View window = windows.get(windows.size() - 1);
        for (int id : new int[]{R.id.surface_view, R.id.play_btn, R.id.pause_btn, R.id.close_btn, R.id.new_window_btn, R.id.progress_bar}) {
            assertNotNull(window.findViewById(id));
        }
        assertTrue(window.findViewById(R.id.surface_view) instanceof SurfaceView);
        assertEquals(List.of("start"), told);
        assertTrue(pip.isPictureInPictureActive());

        window.findViewById(R.id.pause_btn).performClick();
        assertEquals(2, player.getPlaybackState());
        window.findViewById(R.id.play_btn).performClick();
        assertEquals(1, player.getPlaybackState());

        window.findViewById(R.id.close_btn).performClick();
        service.destroy();
        assertEquals(List.of("start", "close", "stop"), told);
        assertEquals(2, player.getPlaybackState());
        assertFalse(pip.isPictureInPictureActive());
    }

    @Test
    public void withoutOverlayPermissionItIsAskedForAndTheAnswerActedOn() {
        ShadowSettings.setCanDrawOverlays(false);
        pip.setupPlayer(player, app, "SurfaceView", new SurfaceView(app));
        assertFalse(pip.startPictureInPicture(new IFloatingWindowHelper.Config(16f / 9f, 0, 0, 0, false, false)));

        // denied
        FloatingWindowHelper.AssistantActivity asking = askedForPermission();
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(asking.isFinishing());
        assertEquals(List.of("error 2"), told);
        assertTrue(shadowOf(app).getNextStartedService() == null);

        // granted: the window is opened again with the manager's config
        pip.requestOverlayPermission(app);
        asking = askedForPermission();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        startedWindowService();
        assertEquals(List.of("error 2", "start"), told);
    }

    private FloatingWindowHelper.AssistantActivity askedForPermission() {
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingWindowHelper.AssistantActivity.class.getName(), request.getComponent().getClassName());
        FloatingWindowHelper.AssistantActivity activity =
                Robolectric.buildActivity(FloatingWindowHelper.AssistantActivity.class, request).create().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        return activity;
    }

    /** A host activity the platform lets into picture-in-picture only when its manifest entry allows it. */
    public static class Host extends Activity {
        boolean supportsPip = true;

        @Override
        public boolean enterPictureInPictureMode(PictureInPictureParams params) {
            if (!supportsPip) throw new IllegalStateException("activity does not support picture-in-picture");
            return super.enterPictureInPictureMode(params);
        }
    }

    @Test
    public void systemPictureInPictureOnlyWhereTheActivityAllowsIt() {
        pip.setPictureInPictureType("system");
        for (boolean supports : new boolean[]{true, false}) {
            Host host = Robolectric.buildActivity(Host.class).setup().get();
            host.supportsPip = supports;
            SurfaceView surface = new SurfaceView(host);
            host.setContentView(surface);
            pip.setupPlayer(player, host, "SurfaceView", surface);

            assertEquals(supports, pip.startPictureInPicture());
            assertEquals(supports, host.isInPictureInPictureMode());
        }
        assertEquals(List.of("start"), told);
    }
}
