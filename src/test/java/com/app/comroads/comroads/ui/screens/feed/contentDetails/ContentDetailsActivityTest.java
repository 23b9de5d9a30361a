/*
 * Drives the content details screen under Robolectric against a BackendServer. setUp seeds one
 * clip with a three-level comment thread. Each test opens that clip from the feed, acts through
 * the screen's views, and then polls both the server and the list until they agree. send and
 * confirmDelete wrap the reply input and the delete dialog, and indent reads the list's item
 * decoration to compare nesting depth. The tests share the server, Ann as the signed-in user, and
 * the ids the server returned for the clip and its three comments.
 */
package com.app.comroads.comroads.ui.screens.feed.contentDetails;

import static com.app.comroads.comroads.testing.FeedHost.list;
import static com.app.comroads.comroads.testing.FeedHost.row;
import static com.app.comroads.comroads.testing.FeedHost.shows;
import static com.app.comroads.comroads.testing.FeedHost.text;
import static com.app.comroads.comroads.testing.FeedHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.testing.FeedHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** One content item's screen: its video, its comments and replies, and what a signed-in user does there. */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailsActivityTest {

    private BackendServer server;
    private BackendServer.User ann;
    /**
     * Ids come back from the server in setUp; later assertions look up likers and comment texts on
     * the server by these ids.
     */
    private int clip;
    private int comment;
    private int reply;
    private int nested;

    @Before
    public void contentWithAThread() {
        server = FeedHost.fresh();
        // Bob writes the clip and the two outer comments, and Ann writes only "Scary", so only
        // that row belongs to the signed-in user.
        BackendServer.User bob = server.addUser("bob@mail.example", "secret1", "Bob");
        ann = FeedHost.signIn(server, "Ann");
        clip = server.addContent("Near miss", "Bob", "http://127.0.0.1/v/near-miss.mp4", null);
        // A 0 in both parent slots makes this the top-level comment.
        comment = server.addComment(clip, bob.webId, 0, 0, "Look at that truck");
        // reply passes comment in the third argument, while nested passes 0 there and reply in the
        // fourth; the list shows them in that order with growing indent.
        reply = server.addComment(clip, ann.webId, comment, 0, "Scary");
        nested = server.addComment(clip, bob.webId, 0, reply, "It was");
    }

    private ContentDetailsActivity open() throws InterruptedException {
        // Opens the feed, then the details of its first item, which is the only content setUp
        // added.
        return FeedHost.openDetails(FeedHost.openFeed(1), 0);
    }

    @Test
    public void theVideoPlaysAndTheCommentsAndRepliesLoadAsAThread() throws Exception {
        ContentDetailsActivity details = open();

        // The player gets exactly the URL given to addContent.
        assertEquals("http://127.0.0.1/v/near-miss.mp4", details.player.getDataSource());
        assertEquals(View.GONE, details.findViewById(R.id.activity_content_details_loadPB).getVisibility());
        // All three comments are flattened into one list in thread order: the comment, its reply,
        // then the reply's reply.
        assertEquals(3, list(details).getAdapter().getItemCount());
        assertEquals("Look at that truck", text(row(details, 0), R.id.fragment_content_details_reply_contentTV));
        assertEquals("Bob", text(row(details, 0), R.id.fragment_content_details_reply_authorTV));
        assertEquals("Scary", text(row(details, 1), R.id.fragment_content_details_reply_contentTV));
        assertEquals("It was", text(row(details, 2), R.id.fragment_content_details_reply_contentTV));
        // Each level down the thread gets a larger left offset from the list's decoration.
        assertTrue(indent(details, 0) < indent(details, 1) && indent(details, 1) < indent(details, 2));
        // The edit control shows only on the signed-in user's own comment, so Bob's row hides it
        // and Ann's row shows it.
        assertEquals(View.GONE, row(details, 0).findViewById(R.id.row_content_details_comment_editTV).getVisibility());
        assertEquals(View.VISIBLE, row(details, 1).findViewById(R.id.row_content_details_comment_editTV).getVisibility());
    }

    @Test
    public void likeAndUnlikeTheContentFromItsDetails() throws Exception {
        ContentDetailsActivity details = open();
        CheckBox like = details.findViewById(R.id.activity_content_details_likeCB);

        like.performClick();
        // The count changes as soon as the box is clicked; the await that follows waits for the
        // request to finish, seen as the box being enabled again and the server holding the like.
        assertEquals("1", text(details.getWindow().getDecorView(), R.id.activity_content_details_like_countTV));
        assertTrue(await(() -> like.isEnabled() && server.likers(clip).contains(ann.webId)));

        like.performClick();
        // When the count drops back to zero the label is empty rather than "0".
        assertEquals("", text(details.getWindow().getDecorView(), R.id.activity_content_details_like_countTV));
        assertTrue(await(() -> like.isEnabled() && server.likers(clip).isEmpty()));
    }

    @Test
    public void addAReplyEditAndDeleteCommentsReachTheBackendAndTheList() throws Exception {
        ContentDetailsActivity details = open();

        // This opens the reply input for a new top-level message.
        details.findViewById(R.id.activity_content_details_new_messageTV).performClick();
        send(details, "First from Ann");
        // A fourth row appears only after the server has stored the text.
        assertTrue(await(() -> server.commentTexts().containsValue("First from Ann")
                && list(details).getAdapter().getItemCount() == 4));

        // Replies to the top comment on row 0.
        row(details, 0).findViewById(R.id.row_content_details_comment_replyTV).performClick();
        send(details, "Agreed");
        assertTrue(await(() -> list(details).getAdapter().getItemCount() == 5));
        assertEquals("Agreed", text(row(details, 3), R.id.fragment_content_details_reply_contentTV));   // after "Scary" and its reply

        row(details, 1).findViewById(R.id.row_content_details_comment_editTV).performClick();   // "Scary", Ann's
        send(details, "Very scary");
        // The server holds the edited text under the id of "Scary".
        assertTrue(await(() -> "Very scary".equals(server.commentTexts().get(reply))));
        assertTrue(await(() -> "Very scary".equals(text(row(details, 1), R.id.fragment_content_details_reply_contentTV))));

        row(details, 1).findViewById(R.id.row_content_details_comment_deleteTV).performClick();
        confirmDelete(details);
        // Only one row is removed, so the count falls from 5 to 4.
        assertTrue(await(() -> !server.commentTexts().containsKey(reply) && list(details).getAdapter().getItemCount() == 4));
    }

    @Test
    public void likeAndUnlikeACommentAndAReply() throws Exception {
        ContentDetailsActivity details = open();

        // Likes one top-level comment and one second-level reply, so both depths are exercised.
        row(details, 0).findViewById(R.id.fragment_content_details_reply_like_btnCB).performClick();
        row(details, 2).findViewById(R.id.fragment_content_details_reply_like_btnCB).performClick();
        assertTrue(await(() -> server.likers(comment).contains(ann.webId) && server.likers(nested).contains(ann.webId)));
        // A comment's like count is shown as its checkbox text.
        assertEquals("1", ((CheckBox) row(details, 0).findViewById(R.id.fragment_content_details_reply_like_btnCB)).getText().toString());

        row(details, 0).findViewById(R.id.fragment_content_details_reply_like_btnCB).performClick();
        row(details, 2).findViewById(R.id.fragment_content_details_reply_like_btnCB).performClick();
        assertTrue(await(() -> server.likers(comment).isEmpty() && server.likers(nested).isEmpty()));
        assertFalse(((CheckBox) row(details, 2).findViewById(R.id.fragment_content_details_reply_like_btnCB)).isChecked());
    }

    @Test
    public void backendErrorsOnLikeUnlikeAndDeleteShowTheirMessages() throws Exception {
        ContentDetailsActivity details = open();
        CheckBox like = details.findViewById(R.id.activity_content_details_likeCB);

        // The next call to api/add_like fails with HTTP 500.
        server.failNext("api/add_like", 1, 500, "likes are down");
        like.performClick();
        assertTrue(shows(details, details.getString(R.string.activity_content_details_like_communication_error)));
        // After the failure the content's like box is unchecked again.
        assertFalse(like.isChecked());

        row(details, 0).findViewById(R.id.fragment_content_details_reply_like_btnCB).performClick();
        // This first comment like succeeds, so the next click on the same box is an unlike.
        assertTrue(await(() -> server.likers(comment).contains(ann.webId)));
        // The failure is set on api/add_like, and the test expects it to produce the unlike error
        // message.
        server.failNext("api/add_like", 1, 500, "likes are down");
        row(details, 0).findViewById(R.id.fragment_content_details_reply_like_btnCB).performClick();
        assertTrue(shows(details, details.getString(R.string.activity_content_details_unlike_communication_error)));

        server.failNext("api/delete", 1, 500, "cannot delete");
        row(details, 1).findViewById(R.id.row_content_details_comment_deleteTV).performClick();
        confirmDelete(details);
        assertTrue(shows(details, details.getString(R.string.activity_content_details_delete_communication_error)));
        // The failed delete leaves the comment's text on the server unchanged.
        assertEquals("Scary", server.commentTexts().get(reply));
    }

    /**
     * Callers must first click a control that opens the reply input. The helper waits for that
     * EditText, types into it and sends, then waits until the EditText is gone, which shows that
     * the input has closed.
     */
    private void send(ContentDetailsActivity details, String message) throws InterruptedException {
        assertTrue(await(() -> details.findViewById(R.id.fragment_content_details_reply_new_messageET) != null));
        EditText input = details.findViewById(R.id.fragment_content_details_reply_new_messageET);
        input.setText(message);
        details.findViewById(R.id.fragment_content_details_reply_new_message_sendIB).performClick();
        assertTrue(await(() -> details.findViewById(R.id.fragment_content_details_reply_new_messageET) == null));
    }

    private static void confirmDelete(ContentDetailsActivity details) throws InterruptedException {
        // The dialog is added as a fragment, so it can show up after the click returns; the helper
        // waits for the tag before pressing the positive button.
        assertTrue(await(() -> details.getSupportFragmentManager().findFragmentByTag("DeleteConfirmationDialogFragment") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("DeleteConfirmationDialogFragment")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Asks the list's first item decoration for the offsets of the row at the given position and
     * returns the left offset, which the thread test compares across rows.
     */
    private static int indent(ContentDetailsActivity details, int position) {
        Rect offsets = new Rect();
        list(details).getItemDecorationAt(0).getItemOffsets(offsets, row(details, position), list(details), null);
        return offsets.left;
    }
}
