/*
 * Round-trips one event and two clip descriptors through AppDatabase's event DAO. It saves them,
 * reads the event back by start date and user, and reads the clips grouped by camera and user.
 * Both clips carry the event's user and start date and come back in a single group dated at that
 * start.
 */
package com.app.comroads.comroads.domain.events;

import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.events.model.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Events and their clip descriptors stored in, and read back from, the app's database. */
@RunWith(RobolectricTestRunner.class)
public class EventDaoImplTest {

    @Test
    public void eventWithItsClipsReadsBack() {
        EventDataSource dao = AppDatabase.getInstance().eventDao();
        // One fixed instant serves as the event's start and as both clips' date.
        Date start = new Date(1556704800000L);
        Event event = new Event();
        event.setStartDate(start);
        event.setUserId(9201);
        event.setLatitude(32.1);
        event.setLongitude(34.8);
        event.setDurationSeconds(30);
        event.setSource("BUTTON");
        event.setCameraId("CAM_E");
        event.setAddress("Drive home");
        event.setTrimFileName("Main St");
        event.setSelected(true);
        // Arguments run user, date, camera file, local file, start offset, end offset and weight,
        // as the reads of the second clip confirm.
        ClipDescriptor first = new ClipDescriptor(9201, start, "cam1.mp4", "local1.mp4", 0, 40, 12.5);
        ClipDescriptor second = new ClipDescriptor(9201, start, "cam2.mp4", "local2.mp4", 5, 60, 20.0);
        // Only the second clip has a name, so the read-back check shows the name is stored.
        second.setName("trim2.mp4");

        Event stored = offMain(() -> {
            dao.saveEvent(event);
            dao.saveClips(Arrays.asList(first, second));
            return dao.getEvent(start, 9201);
        });
        // fetchClips returns a stream; blockingFirst takes its current value, run through offMain
        // like the other database calls.
        List<EventData.EventGroup> groups = offMain(() -> dao.fetchClips("CAM_E", 9201).blockingFirst());

        assertTrue(stored.matchesEvent(event));
        assertEquals("Drive home", stored.getAddress());
        assertTrue(stored.isSelected());
        assertEquals(1, groups.size());
        assertEquals(start, groups.get(0).getDate());
        List<ClipDescriptor> clips = groups.get(0).getEvents();
        assertEquals(2, clips.size());
        // Clip order within the group is not relied on; the second clip is picked by its camera
        // file.
        ClipDescriptor read = clips.get(0).getCameraFile().equals("cam2.mp4") ? clips.get(0) : clips.get(1);
        assertEquals("local2.mp4", read.getLocalFile());
        assertEquals("trim2.mp4", read.getName());
        assertEquals(5, read.getStartOffset());
        assertEquals(60, read.getEndOffset());
        assertEquals(20.0, read.getWeight(), 0.0);
    }
}
