/*
 * Stores feed items through the content DAO of the shared AppDatabase, reads one back by content
 * id, and changes its likes and liked state in place with update. The content helper builds the
 * items with a video URL derived from the id.
 */
package com.app.comroads.comroads.domain.comments;

import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.comroads.comroads.domain.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Feed items stored in the Content table, read back by content id, and updated in place. */
@RunWith(RobolectricTestRunner.class)
public class ContentDaoImplTest {

    @Test
    public void feedItemsReadBackAndUpdateInPlace() {
        FeedDao dao = AppDatabase.getInstance().contentDao();
        Content first = content(501, "Near miss", 3);
        Content second = content(502, "Traffic", 0);

        Content stored = offMain(() -> {
            // The table is cleared first because the database is shared, and earlier rows would
            // change the count.
            dao.clear();
            dao.insertAll(Arrays.asList(first, second));
            return dao.findById(501);
        });

        assertEquals(2, (int) offMain(dao::count));
        // The local id is assigned on insert and must be positive.
        assertTrue(stored.getLocalId() > 0);
        assertEquals("Near miss", stored.getTitle());
        assertEquals("http://127.0.0.1/v/501.mp4", stored.getVideoUrl());
        assertEquals("driver", stored.getOriginator());
        assertEquals(3, stored.getLikesCount());

        stored.setLikesCount(4);
        stored.setLikedState(true);
        Content updated = offMain(() -> {
            // update writes over the stored row found by findById, and a second read must show the
            // new values.
            dao.update(stored);
            return dao.findById(501);
        });
        assertEquals(4, updated.getLikesCount());
        assertTrue(updated.isLiked());
        // The item that was not updated keeps its original count of 0.
        assertEquals(0, offMain(() -> dao.findById(502)).getLikesCount());
    }

    private static Content content(int id, String title, int likes) {
        Content content = new Content();
        content.setContentId(id);
        content.setTitle(title);
        content.setVideoUrl("http://127.0.0.1/v/" + id + ".mp4");
        content.setOriginator("driver");
        content.setPostDate("2019-05-01");
        content.setLikesCount(likes);
        return content;
    }
}
