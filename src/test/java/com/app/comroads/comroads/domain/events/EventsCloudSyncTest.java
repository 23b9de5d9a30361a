/*
 * Runs one fetchFromCloud for user 81 while the backend and the local database each hold events
 * the other lacks, and checks the merge both ways. Backend events are posted with space-separated
 * dates and read back from the backend in ISO form, and the local events use millis for the same
 * instants. Each outcome is polled with await rather than expected as soon as fetchFromCloud
 * returns.
 */
package com.app.comroads.comroads.domain.events;

import static com.app.comroads.comroads.testing.Statics.await;
import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.testing.EventsHost;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import standin.backend.BackendServer;

/** Events synced between the phone and the backend. */
@RunWith(RobolectricTestRunner.class)
public class EventsCloudSyncTest {

    /**
     * A local event of user 81 from camera CAM at the given millis, with an optional failure type.
     */
    private static Event local(long time, Event.EventFailureType failure) {
        Event event = new Event();
        event.setStartDate(new Date(time));
        event.setUserId(81);
        event.setSource("BUTTON");
        event.setCameraId("CAM");
        event.setFailureType(failure);
        return event;
    }

    /**
     * Returns user 81's backend event whose date string matches exactly, or null when there is
     * none.
     */
    private static JsonElement remote(BackendServer backend, String date) {
        for (JsonElement e : backend.events(81)) {
            if (e.getAsJsonObject().get("date").getAsString().equals(date)) return e;
        }
        return null;
    }

    @Test
    public void fetchFromCloudMergesTheUsersEvents() throws Exception {
        BackendServer backend = EventsHost.start(81);
        // on the backend only (from another phone), and on both but deleted on this phone
        EventsHost.postEvent("{\"token\":81,\"date\":\"2019-05-02 08:00:00\",\"video_name\":\"COMR_81_20190502_080000.mp4\",\"thumb_name\":\"COMR_81_20190502_080000.jpg\",\"status\":\"COMPLETE\",\"latitude\":\"32.5\",\"longitude\":\"34.9\",\"location\":\"Herzl St, Haifa\",\"index\":0,\"source\":\"BUTTON\",\"ssid\":\"CAM\",\"cloud_status\":\"SHARE\"}");
        EventsHost.postEvent("{\"token\":81,\"date\":\"2019-05-03 09:00:00\",\"video_name\":\"\",\"thumb_name\":\"\",\"status\":\"EVENT_PENDING\",\"latitude\":\"0\",\"longitude\":\"0\",\"location\":\"\",\"index\":0,\"source\":\"BUTTON\",\"ssid\":\"CAM\",\"cloud_status\":\"NOT_READY\"}");
        EventDataSource dao = AppDatabase.getInstance().eventDao();
        // 1556874000000 ms is the same instant as the second backend event, so this deleted phone
        // copy pairs with it.
        Event deleted = local(1556874000000L, Event.EventFailureType.DELETED);
        deleted.setDownloadPath("COMR_81_20190503_090000.mp4"); // the backend has not heard of the video yet
        // Never posted to the backend, so only the merge can put it there.
        Event phoneOnly = local(1556960400000L, null);
        offMain(() -> { dao.saveEvents(deleted, phoneOnly); return 0; });

        EventsManager.getInstance().fetchFromCloud();

        // 1556784000000 ms is the backend-only event's instant; it arrives locally with its video
        // name, its location as the trim file name, and cloud-complete and selected set from
        // COMPLETE and SHARE.
        assertTrue(await(() -> offMain(() -> dao.getEvent(new Date(1556784000000L), 81) != null)));
        Event fetched = offMain(() -> dao.getEvent(new Date(1556784000000L), 81));
        assertEquals("COMR_81_20190502_080000.mp4", fetched.getDownloadPath());
        assertEquals("Herzl St, Haifa", fetched.getTrimFileName());
        assertTrue(fetched.isCloudComplete());
        assertTrue(fetched.isSelected());
        // The phone-only event appears on the backend under its ISO date.
        assertTrue(await(() -> remote(backend, "2019-05-04T09:00:00.000Z") != null));
        // The backend copy of the event deleted on the phone moves to a status starting with
        // DELETE_.
        assertTrue(await(() -> remote(backend, "2019-05-03T09:00:00.000Z").getAsJsonObject().get("status").getAsString().startsWith("DELETE_")));
        // After that, the deleted event's local row is removed.
        assertTrue(await(() -> offMain(() -> dao.getEvent(new Date(1556874000000L), 81) == null)));
    }
}
