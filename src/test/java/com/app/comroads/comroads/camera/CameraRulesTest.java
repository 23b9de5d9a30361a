/*
 * Checks camera-job behaviour against a local DashcamServer, which the app.camera.url system
 * property points to. startCamera gives every test a fresh VIOFO A129 server, and stopCamera stops
 * whichever server the field holds and then clears the property. A test that needs another model
 * must stop the current server itself, replace the field and set the property again. The tests
 * cover four things: a failing Yi format step, how the folder listing is parsed, how the event
 * window is cut into clip descriptors, and how each camera-process request ends when its binder is
 * dead.
 */
package com.app.comroads.comroads.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.descriptors.GetDescriptorsTask;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.domain.events.EventManager;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;
import com.app.comroads.comroads.utils.messages.Result;
import com.app.comroads.comroads.utils.messages.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.dashcam.DashcamServer;

/** Rules the camera jobs rest on, against the stand-in dashcam on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    /**
     * Reassigned inside a test when another model is needed; stopCamera only ever stops the server
     * held here at the end.
     */
    private DashcamServer camera;

    @Before
    public void startCamera() throws Exception {
        camera = new DashcamServer(DashcamServer.Model.VIOFO_A129);
        // Set after the server is built, because url() comes from the running server.
        System.setProperty("app.camera.url", camera.url());
    }

    @After
    public void stopCamera() {
        camera.stop();
        // Cleared so that a later test cannot reach a server that has already been stopped.
        System.clearProperty("app.camera.url");
    }

    @Test
    public void yiFormatStepsReportAFailedStepAsFailed() throws Exception {
        // The default A129 server is stopped here because, once the field is overwritten,
        // stopCamera would never reach it.
        camera.stop();
        camera = new DashcamServer(DashcamServer.Model.YI);
        camera.setSdCard(0); // the format step answers -1 without a card
        // The property is pointed again, now at the Yi server's url.
        System.setProperty("app.camera.url", camera.url());

        // The failure is expected as a false return from startRecording, not as an exception.
        assertFalse(new YiCameraType().startRecording());
    }

    @Test
    public void listingRowsTakeNothingFromTheRowAbove() throws Exception {
        // The movie folder page lists its RO subfolder (a name and a time, no size) after a clip.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // now is truncated to whole seconds, so 1700000000123 becomes 1700000000000, and the clip
        // dates carry no millisecond part.
        DashcamServer.Clip clip = camera.record(new Date(now - 120_000), 60, false, new byte[5000]);
        DashcamServer.Clip event = camera.record(new Date(now - 60_000), 60, true, new byte[7000]);

        List<CameraFile> files = CameraWifiUtils.listFiles(new ViofoA129CameraType());

        assertEquals(2, files.size());
        assertEquals(clip.path(), files.get(0).getPath());
        // A listed file's created date is the clip's end time, not its start time.
        assertEquals(clip.end, files.get(0).getCreatedDate());
        assertEquals(event.path(), files.get(1).getPath());
        // The two dates must differ, which shows the event row did not inherit the previous row's
        // time.
        assertNotEquals(files.get(0).getCreatedDate(), files.get(1).getCreatedDate());
    }

    @Test
    public void eventWindowTakesEventClipsFrom17sBeforeTo13sAfterTheEventAndCutsTheLast() throws Exception {
        // The event lies 600 s in the past on a whole second, so every clip below has already
        // ended.
        long event = (System.currentTimeMillis() / 1000 - 600) * 1000;
        camera.record(new Date(event - 60_000), 60, false, new byte[5000]);            // a plain clip: not an event's
        // This clip runs from event-30 s to event-10 s. The window opens at event-17 s, which
        // gives a start offset of 30-17 = 13 s, and the 20 s clip plus 2 s of padding gives an end
        // of 22 s.
        DashcamServer.Clip first = camera.record(new Date(event - 30_000), 20, true, new byte[5000]);
        // This clip starts at event-10 s, right where the first one ends. The window closes at
        // event+13 s, which is 23 s into this clip.
        DashcamServer.Clip second = camera.record(new Date(event - 10_000), 60, true, new byte[5000]);
        camera.record(new Date(event + 50_000), 60, true, new byte[5000]);             // after the window
        List<ClipDescriptor> found = new ArrayList<>();
        List<Integer> failures = new ArrayList<>();
        // The callback keeps the task running: the ssid always counts as current and the task is
        // never aborted. onSuccess collects the descriptors, and onFailure records the codes so
        // the size assertion can print them.
        GetDescriptorsTask task = new GetDescriptorsTask(
                new GetDescriptorsTask.GetDescriptorsData(7, "VIOFO_A129_77", "12345678", new ViofoA129CameraType(), new Date(event)),
                new CameraTask2.Callback<Pair<Date, List<ClipDescriptor>>, Void>() {
                    public boolean isSsidCurrent(String ssid) { return true; }
                    public boolean isAborted(Date date) { return false; }
                    public void onStarted(Date date) { }
                    public void onProgress(Void progress) { }
                    public void onSuccess(Pair<Date, List<ClipDescriptor>> result) { found.addAll(result.second); }
                    public void onFailure(int code) { failures.add(code); }
                });

        // doWork runs synchronously here, so found and failures are filled before the asserts.
        task.doWork(() -> { });

        // A wrong count prints the collected failure codes as the message.
        assertEquals(failures.toString(), 2, found.size());
        // the first from 13 s in (17 s before the event) to its end, padded 2 s
        assertEquals(first.path(), found.get(0).getCameraFile());
        assertEquals(13_000, found.get(0).getStartOffset());
        assertEquals(22_000, found.get(0).getEndOffset());
        // the second from its start to 13 s after the event
        assertEquals(second.path(), found.get(1).getCameraFile());
        assertEquals(0, found.get(1).getStartOffset());
        assertEquals(23_000, found.get(1).getEndOffset());
    }

    @Test
    public void requestsTheCameraProcessCannotGetEndWhatWaitsForThemWithAnError() {
        Date event = new Date(1_700_000_000_000L);
        List<AuthenticationUpdate> tests = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        List<Result> formats = new ArrayList<>();
        // A format outcome arrives as a Result on RxBus rather than as a return value, so the test
        // subscribes to it before anything runs.
        RxBus.getInstance().on(Result.class).subscribe(formats::add);

        CameraServiceConnection connection = CameraServiceConnection.getInstance();
        // A fresh dead binder is connected before each request, so every request starts from a
        // bound connection whose calls fail.
        diedAfterBinding(connection);
        connection.testCamera(new AddCameraAttempt("VIOFO_A129_77", "12345678", new ViofoA129CameraType())).subscribe(tests::add);
        diedAfterBinding(connection);
        connection.getDescriptors(event).subscribe(result -> { }, errors::add);
        diedAfterBinding(connection);
        connection.download(event, new ArrayList<>()).subscribe(result -> { }, errors::add);
        diedAfterBinding(connection);
        connection.formatSdCard("VIOFO_A129_77", "12345678", new ViofoA129CameraType());
        // Pending main-looper work is drained, so posted results reach the lists before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the last test update is checked, because it carries the final error.
        assertEquals(AuthenticationStatus.CameraConnectionError.CONNECT_TO_CAMERA_ERROR, tests.get(tests.size() - 1).error);
        // Both getDescriptors and download end through their error path, each with
        // CameraProcessRetryError.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof EventManager.CameraProcessRetryError);
        assertTrue(errors.get(1) instanceof EventManager.CameraProcessRetryError);
        // The first Result on the bus must be a failure, since the format request could not reach
        // the process.
        assertFalse(formats.get(0).isSuccess());
    }

    /** The camera process is bound, then dies: its binder answers every call with DeadObjectException. */
    private static void diedAfterBinding(CameraServiceConnection connection) {
        // The component name is null and the binder's onTransact throws on every code.
        connection.onServiceConnected(null, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        });
    }
}
