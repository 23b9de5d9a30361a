/*
 * Checks what the application does at start in each of its two processes. In the main process it
 * plants the crash and file trees and binds the camera connection, and once a user id is set and
 * delayed work has run, it starts the overlay service. In the ':camera' process it builds none of
 * that. Each test first clears static singletons so that the app Robolectric creates for it builds
 * its own.
 */
package com.app.comroads.comroads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Looper;
import android.os.Process;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.OverLayService;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.BuildUtils;
import com.app.comroads.comroads.utils.logging.CrashlyticsTree;
import com.app.comroads.comroads.utils.logging.FileLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import timber.log.Timber;

/** The app's start: Robolectric creates AppController from the manifest, in the main or the ":camera" process. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppControllerTest {

    @Before
    public void clearSingletons() {
        // The application is created lazily on the first getApplication call, so this clearing
        // runs before it starts. Without it, the singletons of an earlier test's app would be
        // reused and the asserts would check stale objects.
        Statics.clear(AppController.class, "instance", "fallbackInstance");
        Statics.clear(CameraServiceConnection.class, "instance");
        Statics.clear(AppPreferences.class, "instance");
    }

    @Test
    public void mainProcessSetsUpLoggingCameraConnectionAndRefresh() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();

        assertSame(app, AppController.getInstance());
        List<Timber.Tree> forest = Timber.forest();
        // Checked from the end because Timber's forest is static and keeps the trees planted by
        // earlier tests' apps.
        assertTrue(forest.get(forest.size() - 2) instanceof CrashlyticsTree);
        assertTrue(forest.get(forest.size() - 1) instanceof FileLogger);
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(CameraServiceConnection.getInstance()));

        AppPreferences.getInstance().setUserId(5);
        // Advances the paused main looper's clock by 15 seconds so that work the app posted with a
        // delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Statics.startedServices(app).contains(OverLayService.class.getName()));

        // work handed to the executors' handler runs on its own looper
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        AppExecutors.getInstance().getMainHandler().post(ran::countDown);
        assertTrue(ran.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void cameraProcessOnlyReportsCrashes() {
        List<RunningAppProcessInfo> processes = ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
        // An entry at index 0 of Robolectric's static process list, with this pid and the
        // ':camera' name, makes the app find itself in the camera process. It must be added before
        // getApplication creates the app.
        processes.add(0, new RunningAppProcessInfo("com.app.comroads.comroads:camera", Process.myPid(), null));
        AppController app = (AppController) RuntimeEnvironment.getApplication();

        assertTrue(BuildUtils.isCameraProcess(app));
        assertSame(app, AppController.getInstance());
        // Read by reflection because getInstance would build the connection; null shows that this
        // start never did.
        assertNull(ReflectionHelpers.getStaticField(CameraServiceConnection.class, "instance"));

        AppPreferences.getInstance().setUserId(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(Statics.startedServices(app).isEmpty());
    }
}
