/*
 * Runs the app's camera flows end to end under Robolectric against a DashcamServer reached through
 * CameraHost: adding a camera, auto-connecting, heartbeats, finding and downloading event clips,
 * browsing the card, formatting it and managing saved cameras. Each test opens a CameraHost in
 * try-with-resources and sets the camera's clips, clock, card state or password. It then drives
 * the app through the CameraServiceConnection singleton or an activity built with Robolectric.
 * Because results arrive asynchronously, tests alternate host.pumpFor and host.pumpUntil with
 * idling the main looper by simulated time. Every pumpUntil result is asserted true, so a
 * condition that never holds within its limit fails the test.
 */
package com.app.comroads.comroads.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.connection.CameraFlowManager;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.NipponSl18Camera;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download.DownloadTask;
import com.app.comroads.comroads.domain.events.EventManager;
import com.app.comroads.comroads.testing.EventsHost;
import com.app.comroads.comroads.ui.screens.addCamera.AddCamera;
import com.app.comroads.comroads.ui.screens.browseCamera.BrowseCameraActivity;
import com.app.comroads.comroads.ui.screens.manageCameras.ManageCamerasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.dashcam.DashcamServer;

/** The camera jobs, each run from where it starts, against the stand-in dashcam on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHost.DeviceWifi.class, CameraHost.DeviceMedia.class})
public class CameraJobsTest {

    // Wi-Fi name of the Viofo camera in most tests. openNetworkList scans it beside VIOFO_A129_12,
    // so picking the network must choose the exact name and not just any Viofo-looking one.
    private static final String SSID = "VIOFO_A129_77";
    /** A camera whose Wi-Fi name does not name its model: only the type the user picked tells it. */
    private static final String SL18 = "SL18_GARAGE_4F";

    // The scan offers SSID, VIOFO_A129_12 and HomeNet; only the clicked SSID may be saved, with
    // the host's password. The camera must see exactly one command during the whole add, so the
    // expected list is the one-element "[3024]".
    @Test
    public void addCameraPicksItsNetworkTestsItAndSavesItsConfig() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            // A clip from a minute ago gives the camera a recording when the add flow connects.
            host.camera.record(new Date(System.currentTimeMillis() - 60_000), 60, false, new byte[5000]);
            AddCamera activity = openNetworkList(host, "Viofo A129");
            View root = activity.getWindow().getDecorView();
            assertNotNull(CameraHost.findText(root, "VIOFO_A129_12"));
            assertTrue(CameraHost.clickText(root, SSID));

            // AddCamera finishes itself once the config is saved, so finishing is the signal that
            // the add succeeded.
            assertTrue(host.pumpUntil(activity::isFinishing, 30_000));
            List<CameraConfig> saved = CameraConfigRepository.getInstance().observeAll().timeout(5, TimeUnit.SECONDS).blockingFirst();
            assertEquals(SSID, saved.get(0).getSsid());
            assertEquals("12345678", saved.get(0).getPassword());
            assertEquals("[3024]", host.camera.commands().toString());
        }
    }

    // Walks the add flow through each error dialog in turn, changing the camera between steps so
    // that each Retry meets the next failure. The order matters: each retry expects one specific
    // next message, and a step left unchanged would show the same dialog again and time out.
    @Test
    public void addCameraShowsEachFailureDialogAndRetryWorks() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.NIPPON_SL18, SL18, "12345678")) {
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            // A network with the camera's SSID but the wrong password, "x", is already on the
            // device; this is what should raise the wifi-added error dialog.
            int other = wifi.addNetwork(com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils.createWifiConfiguration(SL18, "x"));
            AddCamera activity = openNetworkList(host, "Nippon SL18");
            View root = activity.getWindow().getDecorView();
            assertTrue(CameraHost.clickText(root, SL18));
            Dialog dialog = awaitDialog(host, activity.getString(R.string.dialog_add_camera_wifi_added_error_message, SL18));
            // Removing that network before dismissing lets the second pick get past the wifi-added
            // check.
            wifi.removeNetwork(other);
            assertTrue(CameraHost.clickText(dialog.getWindow().getDecorView(), activity.getString(R.string.dialog_add_camera_wifi_added_error_not_now)));
            host.pumpFor(200);

            // With setSdCard(0) the test expects the card-removed dialog, then after 2 the
            // card-locked one, then after 1 the not-a-camera one, which here means a camera with
            // no recordings.
            host.camera.setSdCard(0);
            pickTypeAndNetwork(host, activity, "Nippon SL18");
            assertTrue(CameraHost.clickText(root, SL18));
            dialog = awaitDialog(host, activity.getString(R.string.dialog_add_camera_ss_card_removed_error_message));
            host.camera.setSdCard(2);
            dialog = retry(host, dialog, activity.getString(R.string.dialog_add_camera_ss_card_locked_error_message));
            host.camera.setSdCard(1);
            dialog = retry(host, dialog, activity.getString(R.string.dialog_add_camera_not_camera_error_message, SL18));
            host.camera.record(new Date(System.currentTimeMillis() - 60_000), 60, false, new byte[5000]);
            // Changing the camera's password after a clip exists makes the stored "12345678" fail,
            // so the next retry must land on the incorrect-password dialog.
            host.setPassword("secret99");
            dialog = retry(host, dialog, activity.getString(R.string.dialog_add_camera_incorrect_password, SL18));

            ((EditText) dialog.findViewById(R.id.dialog_add_camera_incorrect_password_passwordET)).setText("secret99");
            assertTrue(CameraHost.clickText(dialog.getWindow().getDecorView(), activity.getString(R.string.dialog_add_camera_incorrect_password_try_again)));
            assertTrue(host.pumpUntil(activity::isFinishing, 30_000));
            CameraConfig saved = CameraConfigRepository.getInstance().observeAll().timeout(5, TimeUnit.SECONDS).blockingFirst().get(0);
            assertEquals("secret99", saved.getPassword());
            // The saved type must be the one picked from the list, since this SSID does not name
            // the model.
            assertTrue(saved.getCameraType() instanceof NipponSl18Camera);
        }
    }

    // The camera clock starts 20 s behind, and the clip's start is shifted back by the same 20 s.
    // After connecting, the offset must be within 2 s, which shows the app set the camera clock.
    @Test
    public void autoConnectSetsTheCameraClockReadsItsSegmentAndSaysConnected() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            host.camera.setClockOffset(-20_000);
            host.camera.setSetting("2003", "4");
            host.camera.record(new Date(System.currentTimeMillis() - 20_000 - 60_000), 60, false, new byte[5000]);

            assertTrue(host.connect(new ViofoA129CameraType()));
            assertTrue(CameraServiceConnection.getInstance().isConnected().blockingFirst());
            assertTrue(Math.abs(host.camera.clockOffset()) < 2_000);
            List<String> commands = host.camera.commands();
            // Connect must send its commands in this order: 3024 first, then the two commands
            // carrying a str argument, then 3014.
            assertEquals("3024", commands.get(0));
            assertTrue(commands.get(1).startsWith("3005&str="));
            assertTrue(commands.get(2).startsWith("3006&str="));
            assertEquals("3014", commands.get(3));
        }
    }

    // Five simulated minutes with the camera answering must leave the process alive. After
    // host.replies is cleared, five more minutes must kill the process and report the connection
    // as disconnected. Each minute idles the main looper, then pumps 300 ms so the work it
    // scheduled can run.
    @Test
    public void answeredHeartbeatsKeepTheCameraProcessAndMissedOnesRestartIt() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            connect(host);
            for (int minute = 0; minute < 5; minute++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                host.pumpFor(300);
            }
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            host.replies = false;
            for (int minute = 0; minute < 5; minute++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                host.pumpFor(300);
            }
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertFalse(CameraServiceConnection.getInstance().isConnected().blockingFirst());
        }
    }

    @Test
    public void timeoutTestMessageIsAnsweredWhenItsTaskTimesOut() throws Exception {
        // Sends message 1000 to the camera process and skips 31 s of looper time. The test passes
        // only when the toast reads "Timeout test success".
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            host.send(Message.obtain(null, 1000));
            host.pumpFor(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(host.pumpUntil(() -> "Timeout test success".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        }
    }

    // The event is 10 s old, so it must wait out the app's delay countdown before descriptors are
    // returned. Of the two clips, the first ends 140 s before the event and the second runs from
    // 40 s before to 20 s after it. Only the second covers the event, so exactly one descriptor is
    // expected, pointing at its path on the camera.
    @Test
    public void clipsOfAnEventComeBackAsDescriptorsAfterTheDelayCountdown() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            connect(host);
            Date event = new Date(System.currentTimeMillis() - 10_000);
            host.camera.record(new Date(event.getTime() - 200_000), 60, true, new byte[5000]);
            DashcamServer.Clip clip = host.camera.record(new Date(event.getTime() - 40_000), 60, true, new byte[8000]);
            List<Pair<Date, CameraFlowManager.Result<List<ClipDescriptor>>>> results = new ArrayList<>();
            CameraServiceConnection.getInstance().getDescriptors(event).subscribe(results::add);

            // Each pass pumps real time (1000 ms for the first 10 passes, then 50 ms) and advances
            // the looper by 1 s. This gives at most 90 simulated seconds for the countdown,
            // stopping as soon as a result arrives.
            for (int second = 0; second < 90 && results.isEmpty(); second++) {
                host.pumpFor(second < 10 ? 1000 : 50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertTrue(host.pumpUntil(() -> !results.isEmpty(), 20_000));
            List<ClipDescriptor> clips = results.get(0).second.getValue();
            assertEquals(1, clips.size());
            assertEquals(clip.path(), clips.get(0).getCameraFile());
            // The result is paired with the event date it was asked for, so callers can match
            // answers to requests.
            assertEquals(event, results.get(0).first);
        }
    }

    @Test
    public void downloadTrimsTheEventsVideoIntoMoviesAndReportsASizeGapToTheBackend() throws Exception {
        // the backend and S3 (the size report uploads the app's log)
        BackendServer backend = EventsHost.start(7);
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            connect(host);
            // Dropping the milliseconds, for example 123_456 becoming 123_000, gives a
            // whole-second event 100 s in the past. It is old enough that descriptors come back
            // without the countdown.
            Date event = new Date(System.currentTimeMillis() / 1000 * 1000 - 100_000);
            // The clip carries two tracks, 8000 and 3000 bytes; the assertions below expect only
            // the 8000-byte one in the saved video.
            host.record(new Date(event.getTime() - 40_000), 60, true, new byte[8000], new byte[3000]);
            List<ClipDescriptor> clips = descriptors(host, event);

            List<Pair<Date, CameraFlowManager.Result<String>>> done = new ArrayList<>();
            CameraServiceConnection.getInstance().download(event, clips).subscribe(done::add);
            assertTrue(host.pumpUntil(() -> !done.isEmpty(), 60_000));
            String name = "COMR_7_" + DownloadTask.fileNameDateFormat.format(event) + ".mp4";
            assertEquals(name, done.get(0).second.getValue());
            // the video track only, from 17 s before the event; the listing's size makes 4 KB expected
            assertEquals(8000, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).length());
            // The size report reaches the backend asynchronously, after the download has
            // completed, so it is waited for separately. It must report the 8000 bytes actually
            // saved.
            assertTrue(host.pumpUntil(() -> backend.eventIssues().size() == 1, 10_000));
            assertEquals(8000, backend.eventIssues().get(0).get("downloaded_bytes").getAsLong());
        }
    }

    @Test
    public void anAbortedEventsDownloadEndsWithoutAVideo() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            connect(host);
            Date event = new Date(System.currentTimeMillis() / 1000 * 1000 - 100_000);
            host.record(new Date(event.getTime() - 40_000), 60, true, new byte[8000], new byte[0]);
            List<ClipDescriptor> clips = descriptors(host, event);

            // Aborting before the download is requested must still stop it: the download fails
            // with CameraProcessRetryError and the Movies directory stays empty.
            CameraServiceConnection.getInstance().abortDownload(event);
            List<Throwable> errors = new ArrayList<>();
            CameraServiceConnection.getInstance().download(event, clips).subscribe(done -> { }, errors::add);
            assertTrue(host.pumpUntil(() -> !errors.isEmpty(), 30_000));
            assertTrue(errors.get(0) instanceof EventManager.CameraProcessRetryError);
            assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).list().length);
        }
    }

    @Test
    public void aClipGoneFromTheCameraEndsItsDownloadWithFileNotFound() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            connect(host);
            Date event = new Date(System.currentTimeMillis() / 1000 * 1000 - 100_000);
            DashcamServer.Clip clip = host.record(new Date(event.getTime() - 40_000), 60, true, new byte[8000], new byte[0]);
            List<ClipDescriptor> clips = descriptors(host, event);
            // The clip is deleted after its descriptor was taken, so the download asks for a file
            // the camera no longer has. The result must arrive with code 305 rather than as an
            // error.
            host.camera.delete(clip);

            List<Pair<Date, CameraFlowManager.Result<String>>> done = new ArrayList<>();
            CameraServiceConnection.getInstance().download(event, clips).subscribe(done::add);
            assertTrue(host.pumpUntil(() -> !done.isEmpty(), 60_000));
            assertEquals(305, (int) done.get(0).second.getCode());
        }
    }

    @Test
    public void browseCameraListsTheFilesOnTheCameraWithTheirTimes() throws Exception {
        // Browsing uses the Nippon SL18 camera, whose type comes only from the config passed to
        // connect.
        try (CameraHost host = new CameraHost(DashcamServer.Model.NIPPON_SL18, SL18, "12345678")) {
            connect(host, new NipponSl18Camera());
            Date start = new Date(System.currentTimeMillis() - 30 * 60_000);
            host.camera.record(start, 60, true, new byte[5000]);
            org.robolectric.android.controller.ActivityController<BrowseCameraActivity> controller = Robolectric.buildActivity(BrowseCameraActivity.class).setup();
            BrowseCameraActivity screen = controller.get();
            // The screen shows each file's time as day-month and hours:minutes, formatted the same
            // way here so the row can be found by its text.
            String shown = new SimpleDateFormat("dd-MM HH:mm", Locale.US).format(start);
            assertTrue(host.pumpUntil(() -> CameraHost.findText(screen.getWindow().getDecorView(), shown) != null, 30_000));
            RecyclerView list = screen.findViewById(R.id.activity_browse_camera_listRV);
            // A single recording is expected to yield two rows in the list.
            assertEquals(2, list.getAdapter().getItemCount());

            // back on the screen, the files are listed again in place of the rows shown
            controller.pause().stop().restart().start().resume();
            assertTrue(host.pumpUntil(() -> list.getVisibility() == android.view.View.GONE, 30_000));
            assertTrue(host.pumpUntil(() -> list.getVisibility() == android.view.View.VISIBLE, 30_000));
            host.pumpFor(1_000);
            assertEquals(2, list.getChildCount());
        }
    }

    @Test
    public void clockAheadRaisesTheFormatDialogWhichFormatsTheCardAndSaysSo() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            // The camera clock is 5 minutes ahead, with a clip starting 4 minutes in the future by
            // device time. This should make the app offer to format the card when the camera is
            // detected while driving.
            host.camera.setClockOffset(5 * 60_000);
            host.camera.record(new Date(System.currentTimeMillis() + 4 * 60_000), 60, false, new byte[5000]);
            ManageCamerasActivity screen = Robolectric.buildActivity(ManageCamerasActivity.class).setup().get();
            CameraConfigRepository.getInstance().addCamera(new CameraConfig(0, SSID, "12345678", new ViofoA129CameraType())).blockingFirst();
            // The scan must include the saved SSID, and driving() must be called, for the app to
            // reach the camera from ManageCamerasActivity.
            host.scan(SSID, "HomeNet");
            host.driving();

            Dialog dialog = awaitDialog(host, screen.getString(R.string.dialog_format_sd_card_message, SSID));
            assertTrue(CameraHost.clickText(dialog.getWindow().getDecorView(), screen.getString(R.string.dialog_format_sd_card_pos)));
            String success = screen.getString(R.string.format_sd_card_result_success);
            assertTrue(host.pumpUntil(() -> CameraHost.findText(screen.getWindow().getDecorView(), success) != null, 40_000));
            // After formatting, the camera must have no clips, must be recording again, and must
            // have its clock corrected to within 2 s.
            assertTrue(host.camera.clips().isEmpty());
            assertTrue(host.camera.isRecording());
            assertTrue(Math.abs(host.camera.clockOffset()) < 2_000);
        }
    }

    @Test
    public void manageCamerasListsThemSwipeDeletesUndoRestoresAndAddOpensAddCamera() throws Exception {
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            CameraConfigRepository.getInstance().addCamera(new CameraConfig(0, SSID, "12345678", new ViofoA129CameraType())).blockingFirst();
            // Location permissions are granted before the screen is built, so the list can show
            // the saved camera found in the scan.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            host.scan("HomeNet");
            ManageCamerasActivity screen = Robolectric.buildActivity(ManageCamerasActivity.class).setup().get();
            View root = screen.getWindow().getDecorView();
            assertTrue(host.pumpUntil(() -> CameraHost.findText(root, SSID) != null, 10_000));

            RecyclerView list = screen.findViewById(R.id.activity_manage_cameras_listRV);
            // The swipe is not performed as a touch gesture: the test reads ItemTouchHelper's
            // private mCallback by reflection and calls onSwiped on the first row.
            Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            // Assumes the screen's swipe helper is the last item decoration on the list; any other
            // decoration there would make this cast throw.
            ItemTouchHelper swipe = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
            ((ItemTouchHelper.Callback) callback.get(swipe)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
            String removed = screen.getString(R.string.activity_manage_cameras_delete_message, SSID);
            // The swipe must both show the delete message and remove the row. The repository must
            // also be empty before undo.
            assertTrue(host.pumpUntil(() -> CameraHost.findText(root, removed) != null && CameraHost.findText(root, SSID) == null, 10_000));
            assertTrue(CameraConfigRepository.getInstance().observeAll().timeout(5, TimeUnit.SECONDS).blockingFirst().isEmpty());

            // Undo must put the same config back in the repository, not merely restore the row on
            // screen.
            assertTrue(CameraHost.clickText(root, screen.getString(R.string.undo)));
            assertTrue(host.pumpUntil(() -> CameraHost.findText(root, SSID) != null, 10_000));
            assertEquals(SSID, CameraConfigRepository.getInstance().observeAll().timeout(5, TimeUnit.SECONDS).blockingFirst().get(0).getSsid());

            screen.findViewById(R.id.activity_manage_cameras_addFAB).performClick();
            // The add button must start AddCamera; the intent is read from the shadow without
            // launching it.
            assertEquals(AddCamera.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Auto-connects to the host's camera as the driving app does. */
    private static void connect(CameraHost host) throws Exception {
        connect(host, new ViofoA129CameraType());
    }

    private static void connect(CameraHost host, CameraType type) throws Exception {
        // Puts a recent clip on the camera before connecting, as the connect flow reads the
        // camera's current segment.
        host.camera.record(new Date(System.currentTimeMillis() - 60_000), 60, false, new byte[5000]);
        assertTrue(host.connect(type));
    }

    /** The clips of an event old enough to need no countdown, as the camera process finds them. */
    private static List<ClipDescriptor> descriptors(CameraHost host, Date event) throws Exception {
        List<Pair<Date, CameraFlowManager.Result<List<ClipDescriptor>>>> results = new ArrayList<>();
        CameraServiceConnection.getInstance().getDescriptors(event).subscribe(results::add);
        // Without the countdown, the first result carries the descriptors; no check is made that
        // the result succeeded.
        assertTrue(host.pumpUntil(() -> !results.isEmpty(), 30_000));
        return results.get(0).second.getValue();
    }

    /** Opens AddCamera in the app, passes its prep screen and picks the camera's type. */
    private static AddCamera openNetworkList(CameraHost host, String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scan offers the host's SSID, a second Viofo-style name and a home network, so the
        // network list has wrong choices to ignore.
        host.scan(host.ssid, "VIOFO_A129_12", "HomeNet");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Overlay permission and storage and location permissions are granted up front, so the add
        // flow shows no permission prompts.
        ShadowSettings.setCanDrawOverlays(true);
        AddCamera activity = Robolectric.buildActivity(AddCamera.class,
                new Intent(app, AddCamera.class).putExtra("where", "in_app")).setup().get();
        activity.findViewById(R.id.activity_welcome_prep_camera_nextTV).performClick();
        host.pumpFor(200);
        pickTypeAndNetwork(host, activity, type);
        return activity;
    }

    private static void pickTypeAndNetwork(CameraHost host, AddCamera activity, String type) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertTrue(CameraHost.clickText(root, type));
        // Idles 600 ms of looper time after picking the type, so the screen's delayed step runs
        // before waiting for the network list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Returns once the host's SSID appears in the network list.
        assertTrue(host.pumpUntil(() -> CameraHost.findText(root, host.ssid) != null, 10_000));
    }

    private static Dialog retry(CameraHost host, Dialog dialog, String next) throws Exception {
        // Matches the button by its literal English text "Retry", not by a string resource.
        assertTrue(CameraHost.clickText(dialog.getWindow().getDecorView(), "Retry"));
        return awaitDialog(host, next);
    }

    private static Dialog awaitDialog(CameraHost host, String message) throws Exception {
        // The expected message is passed as the assertion text, so a timeout reports which dialog
        // never appeared. The dialog only counts when it is both showing and contains that
        // message; an older dialog still showing with other text does not count.
        assertTrue(message, host.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && CameraHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null, 30_000));
        return ShadowDialog.getLatestDialog();
    }
}
