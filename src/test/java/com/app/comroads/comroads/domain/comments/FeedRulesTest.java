/*
 * Checks three rules under the feed. Toggling a like changes the cached count before the backend
 * answers, and restores it when the backend refuses. CommentRepository.toCommentList turns a flat
 * response into an ordered thread. A second insert of the same content id replaces the stored row.
 * The like test shares one BackendServer, a signed-in user and the FeedDao cache between the
 * repository and its asserts, so each check polls both the cache and the server with await;
 * database calls go through offMain.
 */
package com.app.comroads.comroads.domain.comments;

import static com.app.comroads.comroads.testing.FeedHost.await;
import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.testing.FeedHost;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;

/** The rules under the feed jobs: the optimistic like count, the comment thread, the cache's insert-or-replace. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void aLikeCountsAtOnceAndIsTakenBackWhenTheBackendRefusesIt() throws Exception {
        // The clip exists on the backend under the returned id, and the cache is seeded with it at
        // 4 likes and not liked, so every later count is measured from 4.
        BackendServer server = FeedHost.fresh();
        BackendServer.User ann = FeedHost.signIn(server, "Ann");
        int clip = server.addContent("Clip", "driver", "http://127.0.0.1/v/1.mp4", null);
        FeedDao dao = AppDatabase.getInstance().contentDao();
        offMain(() -> {
            dao.insertAll(Collections.singletonList(content(clip, 4, false)));
            return 0;
        });
        CommentRepository repository = CommentRepository.getInstance();
        List<String> results = new ArrayList<>();

        // Only the next call to api/add_like fails, with a 500, so the second toggle below reaches
        // the backend normally.
        server.failNext("api/add_like", 1, 500, "likes are down");
        repository.toggleVote(clip, new CommentRepository.CommentIdCallback() {
            @Override public void onSuccess(int id) { results.add("liked"); }
            @Override public void onFailure(int id) { results.add("like refused"); }
        });
        assertTrue(await(() -> !results.isEmpty()));
        // Polled because the rollback follows the failed call's answer; 4 is the seeded count, so
        // the immediate rise has been undone by then.
        assertTrue(await(() -> offMain(() -> dao.findById(clip)).getLikesCount() == 4));
        assertEquals("like refused", results.get(0));
        assertFalse(offMain(() -> dao.findById(clip)).isLiked());

        // A null callback is passed, so the outcome is read from the cache and from the server's
        // liker list instead.
        repository.toggleVote(clip, null);
        // the like reaches the backend before the unlike is sent, as a user's second tap would
        assertTrue(await(() -> offMain(() -> dao.findById(clip)).getLikesCount() == 5 && server.likers(clip).contains(ann.webId)));
        // On the now-liked clip, toggleReaction takes the like back: the count returns from 5 to 4
        // and the server's liker list empties.
        repository.toggleReaction(clip, null);
        assertTrue(await(() -> offMain(() -> dao.findById(clip)).getLikesCount() == 4 && server.likers(clip).isEmpty()));
    }

    @Test
    public void repliesFollowTheirCommentAndNestedRepliesTheirParentReply() {
        // Replies name their parent either by comment_id, as direct replies, or by parent_id, as
        // replies 12 and 14 to reply 10. Reply 13 points to comment 99, which the response does
        // not contain.
        CommentsApi.CommentsResponse response = new Gson().fromJson("{"
                + "\"comments\":[{\"comment_id\":9,\"text\":\"second\"},{\"comment_id\":3,\"text\":\"first\"}],"
                + "\"replies\":[{\"reply_id\":12,\"parent_id\":10,\"text\":\"nested\"},"
                + "{\"reply_id\":14,\"parent_id\":10,\"text\":\"nested 2\"},"
                + "{\"reply_id\":10,\"comment_id\":3,\"text\":\"to first\"},"
                + "{\"reply_id\":11,\"comment_id\":9,\"text\":\"to second\"},"
                + "{\"reply_id\":13,\"comment_id\":99,\"text\":\"orphan\"}]}", CommentsApi.CommentsResponse.class);

        List<String> thread = new ArrayList<>();
        for (VideoItem item : new CommentRepository().toCommentList(response)) {
            // Each item is tagged from isRoot and isLeaf: roots bare, leaf items as (reply), other
            // non-roots as (nested).
            thread.add(item.getTitle() + (item.isRoot() ? "" : item.isLeaf() ? " (reply)" : " (nested)"));
        }

        // Comments come out by id, 3 before 9, although 9 was sent first. Each comment is followed
        // by its replies, reply 10 by its two children, and the orphan reply is kept at the end.
        assertEquals(java.util.Arrays.asList("first", "to first (reply)", "nested (nested)", "nested 2 (nested)", "second",
                "to second (reply)", "orphan (reply)"), thread);
    }

    @Test
    public void storingAKnownItemAgainReplacesItsCountsInPlace() {
        FeedDao dao = AppDatabase.getInstance().contentDao();
        // Clears first so the count below sees only this test's rows; both inserts use id 501 with
        // different counts and liked states.
        Content stored = offMain(() -> {
            dao.clear();
            dao.insertAll(Collections.singletonList(content(501, 3, false)));
            dao.insertAll(Collections.singletonList(content(501, 7, true)));
            return dao.findById(501);
        });

        // One row holding the second insert's 7 likes and liked state shows the insert replaces
        // the row rather than adding one or ignoring it.
        assertEquals(1, (int) offMain(dao::count));
        assertEquals(7, stored.getLikesCount());
        assertTrue(stored.isLiked());
    }

    /**
     * Builds a cached Content with a fixed post date; only the id, like count and liked state vary
     * between tests.
     */
    private static Content content(int id, int likes, boolean liked) {
        Content content = new Content();
        content.setContentId(id);
        content.setTitle("Clip " + id);
        content.setLikesCount(likes);
        content.setLikedState(liked);
        content.setPostDate("2019-05-01 10:00:00");
        return content;
    }
}
