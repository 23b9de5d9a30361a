package com.app.comroads.comroads.domain.events;

import static com.app.comroads.comroads.testing.Statics.await;
import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.domain.transfer.EventTransferManager;
import com.app.comroads.comroads.domain.telematics.TelematicsReporter;
import com.app.comroads.comroads.testing.EventsHost;
import com.app.comroads.comroads.testing.GeocoderHost;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;

/**
 * An event captured from the lets-drive button, the overlay button or a telematics trigger: each
 * hands a new event to EventsManager.processEvent, and the pipeline after it is shared. The camera
 * part (clips found and downloaded) is handed on where EventManager hands it on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderHost.class)
public class EventCaptureTest {

    @Test
    public void capturedEventIsLocatedDownloadedUploadedAndSynced() throws Exception {
        BackendServer backend = EventsHost.start(91);
        TelematicsReporter.getInstance().setLastLocation(new LatLng(32.8157, 34.9896));
        GeocoderHost.put(32.8157, 34.9896, "12 Herzl St, Haifa");
        EventsManager events = EventsManager.getInstance();
        List<EventProgress> onButton = new CopyOnWriteArrayList<>();
        List<EventProgress> inGallery = new CopyOnWriteArrayList<>();
        events.observeStates().subscribe(onButton::add);
        events.loadStates().subscribe(inGallery::add);
        EventDataSource dao = AppDatabase.getInstance().eventDao();

        Date date = events.processEvent(Event.createNow("BUTTON", "VIOFO_A129_91")).blockingFirst().getStartDate();
        EventManager.getInstance();
        assertTrue(await(() -> "12 Herzl St, Haifa".equals(offMain(() -> dao.getEvent(date, 91)).getTrimFileName())));

        // the camera hands on the clips it found, then the file it downloaded into Movies/
        String name = "COMR_91_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date) + ".mp4";
        events.setDescriptors(date, Collections.singletonList(new ClipDescriptor(91, date, "2019_0501_120000_F.MP4", "local_0.mp4", 0, 30, 1.0)));
        File video = EventsHost.movie(name, 200_000);
        events.setTrimFileName(date, name);
        EventTransferManager.getInstance();

        assertTrue(await(() -> EventsHost.s3().get("dash-vid.example", name) != null));
        assertArrayEquals(Files.readAllBytes(video.toPath()), EventsHost.s3().get("dash-vid.example", name));
        assertTrue(await(() -> backend.events(91).size() == 1
                && backend.events(91).get(0).getAsJsonObject().get("status").getAsString().equals("COMPLETE")));
        JsonObject synced = backend.events(91).get(0).getAsJsonObject();
        assertEquals(name, synced.get("video_name").getAsString());
        assertEquals("12 Herzl St, Haifa", synced.get("location").getAsString());
        assertEquals("BUTTON", synced.get("source").getAsString());
        assertTrue(offMain(() -> dao.getEvent(date, 91)).isCloudComplete());
        assertTrue(onButton.contains(new EventProgress(date, EventProgress.ProgressType.FINDING_ADDRESS)));
        assertTrue(inGallery.stream().anyMatch(p -> p.getStartDate().equals(date) && p.getProgressType() == EventProgress.ProgressType.CLOUD_UPLOAD));
    }
}
