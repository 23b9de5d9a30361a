/*
 * Exercises OverLayService end to end under Robolectric. Setup grants location permissions, resets
 * the event singletons, allows overlays and turns on wifi and high-accuracy location. The test
 * then waits until the service's startEventButton is among the window manager's views and drags it
 * with synthetic touch events. It checks that the final layout position was saved to
 * AppPreferences, taps the button and waits for an OVERLAY event at the backend. Finally it builds
 * a second service to check that the saved position comes back.
 */
package com.app.comroads.comroads.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.app.comroads.comroads.testing.Statics.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.backend.BackendServer;

/** The overlay button: shown in the background while a trip may start; dragged, it keeps its place; tapped, it hands on an event. */
@RunWith(RobolectricTestRunner.class)
public class OverLayServiceTest {

    private BackendServer backend;
    private WindowManager windows;

    @Before
    public void cameraInReachWithOverlayPermission() throws Exception {
        DrivingHost.start(7, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        CameraDetector.resetLastDetection();
        backend = Backend.start();
        // Both singletons are cleared so the next getInstance() builds them inside this test's app
        // rather than reusing an earlier test's.
        Statics.clear(EventsManager.class, "instance");
        Statics.clear(Class.forName("com.app.comroads.comroads.domain.events.EventUploader"), "instance");
        // Adding overlay windows needs the draw-over-apps permission, which Robolectric reports
        // through Settings.canDrawOverlays.
        ShadowSettings.setCanDrawOverlays(true);
        DrivingHost.wifi(true);
        DrivingHost.locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void tearDown() {
        // Clears any Rx scheduler or error hooks so they do not carry into the next test in the
        // same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void shownInTheBackgroundDraggedItKeepsItsPlaceTappedItHandsOnAnEvent() throws Exception {
        OverLayService service = Robolectric.buildService(OverLayService.class).create().startCommand(0, 1).get();
        windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The same 7 given to DrivingHost.start is used here and in backend.events, so detection
        // and the uploaded event share one id.
        DrivingHost.cameraInReach(7, "YI_CAM");
        assertTrue(await(() -> ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(service.startEventButton)));

        View button = service.startEventButton;
        // All events pass t as their down time, while touch() reads the event time fresh for each
        // one.
        long t = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, t, 100, 100);
        // Twelve moves step 10 px right and 20 px down each, ending at (220, 340), which is 120 px
        // and 240 px from the down point.
        for (int i = 1; i <= 12; i++) {
            touch(button, MotionEvent.ACTION_MOVE, t, 100 + 10 * i, 100 + 20 * i);
        }
        touch(button, MotionEvent.ACTION_UP, t, 220, 340);
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(placed.x, AppPreferences.getInstance().getOverlayButtonPositionX());
        assertEquals(placed.y, AppPreferences.getInstance().getOverlayButtonPositionY());
        // The drag must have moved the button off the origin, so positions left at zero fail here.
        assertTrue(placed.x > 0 && placed.y > 0);

        // Down and up at one point with no move in between, which the test expects to act as a tap
        // rather than a drag.
        touch(button, MotionEvent.ACTION_DOWN, t, 230, 350);
        touch(button, MotionEvent.ACTION_UP, t, 230, 350);
        DrivingHost.scanResults("HomeWifi", "YI_CAM");
        assertTrue(await(() -> backend.events(7).toString().contains("OVERLAY")));

        service.onDestroy();
        // The first service is destroyed, so this new instance can only get the position back from
        // AppPreferences.
        OverLayService again = Robolectric.buildService(OverLayService.class).create().startCommand(0, 1).get();
        DrivingHost.scanResults("HomeWifi", "YI_CAM");
        assertTrue(await(() -> ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(again.startEventButton)));
        WindowManager.LayoutParams restored = (WindowManager.LayoutParams) again.startEventButton.getLayoutParams();
        assertEquals(placed.x, restored.x);
        assertEquals(placed.y, restored.y);
    }

    private static void touch(View button, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }
}
