/*
 * Pins how Event maps to and from backend JSON with the app's Gson, and that a title update the
 * backend refuses is retried until it lands. The outgoing test changes one Event step by step and
 * serializes it again, so each block's status and cloud_status follow from the flags set just
 * before. The incoming test reads backend-shaped JSON, including fields Event does not keep and a
 * thumb_name of false, and a start date in a form the reader refuses.
 */
package com.app.comroads.comroads.domain.events;

import static com.app.comroads.comroads.testing.Statics.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.app.comroads.comroads.domain.network.HttpClientFactory;
import com.app.comroads.comroads.testing.EventsHost;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import standin.backend.BackendServer;

/** The rules the event jobs rest on: the event JSON both ways and the upload queue's retry. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * Built by HttpClientFactory, so the event mapping tested is the one that factory sets up.
     */
    private final Gson gson = HttpClientFactory.createGson();

    @Test
    public void eventJsonGoesOutAsTheBackendTakesIt() {
        Event event = new Event();
        event.setStartDate(new Date(1556712005250L)); // 2019-05-01 12:00:05.250 UTC
        event.setUserId(42);
        event.setLatitude(32.5);
        event.setLongitude(34.75);
        event.setSource("TELEMATIC");
        event.setCameraId("VIOFO_A129_42");
        event.setTrimFileName("Herzl St, Haifa");
        event.setDownloadPath("COMR_42_20190501_120005.mp4");
        // The user id goes out as token, the camera id as ssid and the trim file name as location.
        JsonObject out = gson.toJsonTree(event, Event.class).getAsJsonObject();
        assertEquals(42, out.get("token").getAsInt());
        // The 250 ms are dropped from the written date, which keeps only whole seconds.
        assertEquals("2019-05-01 12:00:05", out.get("date").getAsString());
        assertEquals("COMR_42_20190501_120005.mp4", out.get("video_name").getAsString());
        // thumb_name is the video name with .jpg in place of .mp4.
        assertEquals("COMR_42_20190501_120005.jpg", out.get("thumb_name").getAsString());
        // With no failure and cloud not complete, status is CLOUD_UPLOAD and cloud_status PENDING.
        assertEquals("CLOUD_UPLOAD", out.get("status").getAsString());
        assertEquals("PENDING", out.get("cloud_status").getAsString());
        // Latitude is written as a string.
        assertEquals("32.5", out.get("latitude").getAsString());
        assertEquals("Herzl St, Haifa", out.get("location").getAsString());
        assertEquals("VIOFO_A129_42", out.get("ssid").getAsString());

        // Cloud-complete together with a DELETED failure gives DELETED_COMPLETE, and being
        // selected turns cloud_status to SHARE.
        event.setCloudComplete(true);
        event.setSelected(true);
        event.setFailureType(Event.EventFailureType.DELETED);
        out = gson.toJsonTree(event, Event.class).getAsJsonObject();
        assertEquals("DELETED_COMPLETE", out.get("status").getAsString());
        assertEquals("SHARE", out.get("cloud_status").getAsString());

        // With no download path the video name goes out empty and the failure type itself becomes
        // the status. cloud_status is NOT_READY even though the event is still selected.
        event.setDownloadPath(null);
        event.setCloudComplete(false);
        event.setFailureType(Event.EventFailureType.DOWNLOAD_NO_FILE);
        out = gson.toJsonTree(event, Event.class).getAsJsonObject();
        assertEquals("DOWNLOAD_NO_FILE", out.get("status").getAsString());
        assertEquals("", out.get("video_name").getAsString());
        assertEquals("NOT_READY", out.get("cloud_status").getAsString());
    }

    @Test
    public void eventJsonFromTheBackendReadsBack() {
        // upload_id, trip_id, title and extra have no place in Event, and thumb_name is a boolean;
        // the read must get past all of them. Longitude arrives as a string.
        Event in = gson.fromJson("{\"upload_id\":7,\"users_id\":42,\"video_name\":\"COMR_42_20190501_120005.mp4\","
                + "\"thumb_name\":false,\"date\":\"2019-05-01T12:00:05.000Z\",\"latitude\":32.5,\"longitude\":\"34.75\","
                + "\"location\":\"Herzl St, Haifa\",\"status\":\"COMPLETE\",\"cloud_status\":\"SHARE\",\"trip_id\":3,"
                + "\"source\":\"BUTTON\",\"ssid\":\"CAM\",\"title\":null,\"extra\":{\"a\":[1]}}", Event.class);
        // The ISO date with a trailing Z reads back as the exact millisecond instant.
        assertEquals(new Date(1556712005000L), in.getStartDate());
        assertEquals(42, in.getUserId());
        assertEquals("COMR_42_20190501_120005.mp4", in.getDownloadPath());
        assertEquals(34.75, in.getLongitude(), 0);
        // location reads back into the trim file name, the reverse of the outgoing mapping.
        assertEquals("Herzl St, Haifa", in.getTrimFileName());
        // COMPLETE sets cloud-complete and SHARE sets selected; the address, absent from the JSON,
        // reads as an empty string.
        assertTrue(in.isCloudComplete());
        assertTrue(in.isSelected());
        assertEquals("", in.getAddress());

        Event deleted = gson.fromJson("{\"users_id\":42,\"date\":\"2019-05-01T12:00:05.000Z\",\"status\":\"DELETED_COMPLETE\",\"cloud_status\":\"NO_SHARE\"}", Event.class);
        // On read, DELETED_COMPLETE does not count as cloud-complete, and NO_SHARE leaves the
        // event unselected.
        assertFalse(deleted.isCloudComplete());
        assertFalse(deleted.isSelected());
        try {
            // The space-separated form the app writes is not accepted when read back; only the ISO
            // form is.
            gson.fromJson("{\"users_id\":42,\"date\":\"2019-05-01 12:00:05\"}", Event.class);
            fail("an event without a start it can read is refused");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void failedUploadStaysQueuedAndIsSentAgainUntilAccepted() throws Exception {
        // The event is posted straight to user 43's backend; its date string is the same instant
        // setEventTitle is given in millis.
        BackendServer backend = EventsHost.start(43);
        EventsHost.postEvent("{\"token\":43,\"date\":\"2019-05-01 12:00:00\",\"status\":\"COMPLETE\",\"source\":\"BUTTON\"}");
        // Only the first title upload fails, with a 500.
        backend.failNext("api/upload_title", 1, 500, "try later");
        EventsManager.getInstance().setEventTitle(new Date(1556712000000L), "Near miss");
        Thread.sleep(5_000); // the queue tries again 10 s after the failure
        // Five seconds in, before the retry is due, the backend still has no title.
        assertTrue(backend.events(43).get(0).getAsJsonObject().get("title").isJsonNull());
        // await then polls until the retried upload lands.
        assertTrue(await(() -> !backend.events(43).get(0).getAsJsonObject().get("title").isJsonNull()));
        assertEquals("Near miss", backend.events(43).get(0).getAsJsonObject().get("title").getAsString());
    }
}
