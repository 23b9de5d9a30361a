/*
 * Drives one event from end to end: a click on the lets-drive screen with a connected camera
 * creates an event, and the test follows its progress on EventsManager's two state streams. The
 * loop advances both the camera host and the main looper until the clip named from the event's
 * start date appears in the S3 bucket. It then checks the file in Movies/, the uploaded bytes, the
 * backend's record and the stored event. CameraHost sits in try-with-resources, so it is closed
 * even when an assert fails.
 */
package com.app.comroads.comroads.domain.events;

import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.CameraHost;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download.DownloadTask;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.domain.telematics.TelematicsReporter;
import com.app.comroads.comroads.domain.transfer.EventTransferManager;
import com.app.comroads.comroads.testing.EventsHost;
import com.app.comroads.comroads.testing.GeocoderHost;
import com.app.comroads.comroads.ui.screens.letsDrive.LetsDriveActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;
import standin.dashcam.DashcamServer;

/**
 * An event captured from the lets-drive button while the camera is connected: located, its clip
 * found on the camera after the countdown and downloaded to Movies/, uploaded to S3 and synced to
 * the backend. The overlay button and telematics triggers hand their events to the same
 * EventsManager.processEvent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeocoderHost.class, CameraHost.DeviceWifi.class, CameraHost.DeviceMedia.class})
public class EventCaptureTest {

    // The camera's Wi-Fi network name, passed to CameraHost with the model and password.
    private static final String SSID = "VIOFO_A129_91";

    @Test
    public void anEventFromTheLetsDriveButtonIsLocatedDownloadedUploadedAndSynced() throws Exception {
        // EventsHost.start(91) yields the backend for user 91; the clip name prefix, backend
        // queries and database lookup below all use that id.
        BackendServer backend = EventsHost.start(91);
        // The last known location and a geocoder entry for the same point supply the address
        // checked later as the synced record's location.
        TelematicsReporter.getInstance().setLastLocation(new LatLng(32.8157, 34.9896));
        GeocoderHost.put(32.8157, 34.9896, "12 Herzl St, Haifa");
        try (CameraHost host = new CameraHost(DashcamServer.Model.VIOFO_A129, SSID, "12345678")) {
            // The camera holds a 60-second recording that started 30 s ago, so the event moment
            // falls inside it; its 200 000-byte video is the size the downloaded file must have.
            host.record(new Date(System.currentTimeMillis() - 30_000), 60, true, new byte[200_000], new byte[1000]);
            // started before the camera connects, as the app's start does: its flows subscribe on an
            // io thread and would miss the trigger of the restart the connection sends
            EventManager.getInstance();
            assertTrue(host.connect(new ViofoA129CameraType()));
            EventsManager events = EventsManager.getInstance();
            EventTransferManager.getInstance();
            // Copy-on-write lists because the streams may deliver on other threads while the test
            // reads them.
            List<EventProgress> onButton = new CopyOnWriteArrayList<>();
            List<EventProgress> inGallery = new CopyOnWriteArrayList<>();
            events.observeStates().subscribe(onButton::add);
            events.loadStates().subscribe(inGallery::add);

            LetsDriveActivity screen = Robolectric.buildActivity(LetsDriveActivity.class).setup().get();
            View button = screen.findViewById(R.id.activity_lets_drive_create_eventFAB);
            // The click waits until the button is shown; the assert fails if that takes longer
            // than 10 000 ms.
            assertTrue(host.pumpUntil(button::isShown, 10_000));
            button.performClick();
            assertTrue(host.pumpUntil(() -> onButton.stream().anyMatch(p -> p.getProgressType() != EventProgress.ProgressType.NONE), 10_000));
            // The start date of the first progress other than NONE identifies the event: it names
            // the clip and is the key for the stored event.
            Date date = onButton.stream().filter(p -> p.getProgressType() != EventProgress.ProgressType.NONE).findFirst().get().getStartDate();
            String name = "COMR_91_" + DownloadTask.fileNameDateFormat.format(date) + ".mp4";
            // the countdown (the clock runs fast) until the camera has written 13 s past the event,
            // then the download and upload with the clock in step with real time
            for (int step = 0; step < 1200 && EventsHost.s3().get("dash-vid.example", name) == null; step++) {
                host.pumpFor(100);
                // Enum compareTo follows declaration order, so reaching FINDING_CLIP or any later
                // stage ends the countdown.
                boolean countdown = onButton.stream().noneMatch(p -> p.getProgressType().compareTo(EventProgress.ProgressType.FINDING_CLIP) >= 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(countdown ? 1000 : 100));
            }

            File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
            // The downloaded file keeps all 200 000 recorded bytes, and the bytes in S3 equal the
            // file's, so the upload sends the downloaded file unchanged.
            assertEquals(200_000, video.length());
            assertArrayEquals(Files.readAllBytes(video.toPath()), EventsHost.s3().get("dash-vid.example", name));
            // Awaited separately, for up to 20 s, because the sync comes after the S3 upload that
            // ended the loop.
            assertTrue(host.pumpUntil(() -> backend.events(91).size() == 1
                    && backend.events(91).get(0).getAsJsonObject().get("status").getAsString().equals("COMPLETE"), 20_000));
            JsonObject synced = backend.events(91).get(0).getAsJsonObject();
            assertEquals(name, synced.get("video_name").getAsString());
            assertEquals("12 Herzl St, Haifa", synced.get("location").getAsString());
            // BUTTON is the source recorded for an event from the lets-drive button.
            assertEquals("BUTTON", synced.get("source").getAsString());
            EventDataSource dao = AppDatabase.getInstance().eventDao();
            // The stored event, found by start date and user 91, is marked cloud-complete.
            assertTrue(offMain(() -> dao.getEvent(date, 91)).isCloudComplete());
            // The button stream passed through CAMERA_DOWNLOAD, and the gallery stream reported
            // the same start date at CLOUD_UPLOAD.
            assertTrue(onButton.stream().anyMatch(p -> p.getProgressType() == EventProgress.ProgressType.CAMERA_DOWNLOAD));
            assertTrue(inGallery.stream().anyMatch(p -> p.getStartDate().equals(date) && p.getProgressType() == EventProgress.ProgressType.CLOUD_UPLOAD));
        }
    }
}
