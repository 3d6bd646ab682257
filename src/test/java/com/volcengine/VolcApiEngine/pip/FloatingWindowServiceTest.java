package com.volcengine.VolcApiEngine.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.volcengine.VolcApiEngine.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The floating window's gestures as its helper's listener hears them. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FloatingWindowHelper helper = FloatingWindowHelper.getInstance();

    @After
    public void close() {
        helper.closeFloatingWindow(app);
    }

    @Test
    public void doubleTapReportsTheWindowsNewSizeAndPosition() {
        ShadowSettings.setCanDrawOverlays(true);
        List<int[]> reported = new ArrayList<>();
        List<int[]> window = new ArrayList<>();
        List<View> windows = new ArrayList<>();
        helper.setEventListener(new IFloatingWindowHelper.Listener() {
            @Override public void onOpenFloatingWindowResult(int code, Map<String, Object> result) {}
            @Override public void onWindowViewUpdate(View view) {}
            @Override public void onClickFloatingWindow(Context context) {}
            @Override public void onClickFloatingWindowCloseBtn(Context context) {}
            @Override public void onClickFloatingWindowRestoreBtn(Context context) {}
            @Override public void onCustomBtnClick(Context context, String id, Map<String, Object> customTag) {}
            @Override public void onCloseFloatingWindow(Map<String, Object> result) {}
            @Override public void onFloatingWindowScale(Context context, boolean isMaxScale, int width, int height, int x, int y) {
                reported.add(new int[]{width, height, x, y});
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) windows.get(0).getLayoutParams();
                window.add(new int[]{lp.width, lp.height, lp.x, lp.y});
            }
        });
        helper.openFloatingWindow(app, new IFloatingWindowHelper.Config(16f / 9f, 40, 400, 0, true, false), new HashMap<>());
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
        List<View> added = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        windows.add(added.get(added.size() - 1));
        int[] before = {windows.get(0).getLayoutParams().width, windows.get(0).getLayoutParams().height};

        View video = windows.get(0).findViewById(R.id.surface_view);
        for (int tap = 0; tap < 2; tap++) {
            long now = SystemClock.uptimeMillis();
            video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            video.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, reported.size());
        assertTrue(reported.get(0)[0] != before[0]);
        assertEquals(List.of(window.get(0)[0], window.get(0)[1], window.get(0)[2], window.get(0)[3]),
                List.of(reported.get(0)[0], reported.get(0)[1], reported.get(0)[2], reported.get(0)[3]));
    }
}
