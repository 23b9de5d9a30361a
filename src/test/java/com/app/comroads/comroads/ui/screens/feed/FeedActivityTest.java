/*
 * Drives FeedActivity through FeedHost. Each test starts with a fresh backend, an empty content
 * table and Ann signed in. It adds clips to the backend, opens the feed waiting for a row count,
 * and reads rows by laying them out. The tests cover newest-first order and paging on scroll, the
 * single request of an empty feed, pull to refresh, and liking and unliking. They also cover the
 * register prompt a guest gets instead of a like, and the link that sharing sends.
 */
package com.app.comroads.comroads.ui.screens.feed;

import static com.app.comroads.comroads.testing.FeedHost.list;
import static com.app.comroads.comroads.testing.FeedHost.row;
import static com.app.comroads.comroads.testing.FeedHost.text;
import static com.app.comroads.comroads.testing.FeedHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.convertGuest.ConvertGuestActivity;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterRepository;
import com.app.comroads.comroads.testing.FeedHost;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** The feed list: pages from the backend through the database into the list, refresh, likes, share. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    private BackendServer server;
    private BackendServer.User ann;

    @Before
    public void signedInWithFeed() {
        server = FeedHost.fresh();
        // Ann's web id is what the backend lists as a liker, so the like checks compare against
        // ann.webId.
        ann = FeedHost.signIn(server, "Ann");
    }

    @Test
    public void feedLoadsNewestFirstAndScrollingLoadsNextPage() throws Exception {
        // Clips are numbered in the order added, so Clip 70 is the newest and Clip 1 the oldest.
        for (int i = 1; i <= 70; i++) {
            server.addContent("Clip " + i, "driver" + i, "http://127.0.0.1/v/" + i + ".mp4", null);
        }
        // Waits only for 40 rows; the remaining clips arrive once the end is scrolled to below.
        FeedActivity feed = FeedHost.openFeed(40);

        View first = row(feed, 0);
        assertEquals("Clip 70", text(first, R.id.fragment_content_details_add_comment_titleTV));
        assertTrue(text(first, R.id.fragment_content_details_add_comment_dateTV).length() > 0);
        assertEquals("0", text(first, R.id.row_feed_item_comments_countTV));

        // Each poll lays out the last row again, reaching further as rows come in, until all 70
        // are listed.
        assertTrue(await(() -> {
            row(feed, list(feed).getAdapter().getItemCount() - 1);   // the user scrolls on to the end
            return list(feed).getAdapter().getItemCount() == 70;
        }));
        assertEquals(70, list(feed).getAdapter().getItemCount());
        assertEquals("Clip 1", text(row(feed, 69), R.id.fragment_content_details_add_comment_titleTV));
    }

    @Test
    public void anEmptyFeedStopsLoadingOnceTheBackendAnswers() throws Exception {
        // With a target of 0 the row wait passes at its first check, so the two awaits below do
        // the waiting.
        FeedActivity feed = FeedHost.openFeed(0);
        // Exactly one feed request must be recorded, so an empty answer must not lead to further
        // requests.
        assertTrue(await(() -> server.feedRequests().equals(Arrays.asList("0-60"))));
        assertTrue(await(() -> feed.findViewById(R.id.activity_feed_initial_loadPB).getVisibility() == View.GONE));
    }

    @Test
    public void pullToRefreshReloadsTheFeed() throws Exception {
        server.addContent("Old clip", "driver", "http://127.0.0.1/v/1.mp4", null);
        FeedActivity feed = FeedHost.openFeed(1);
        row(feed, 0);   // the one row shown asks for the page after it; the pull comes once that answer is in
        assertTrue(await(() -> server.feedRequests().equals(Arrays.asList("0-60", "1-21"))));
        server.addContent("New clip", "driver", "http://127.0.0.1/v/2.mp4", null);
        Thread.sleep(300);

        SwipeRefreshLayout refresher = feed.findViewById(R.id.activity_feed_refresherSRL);
        // setRefreshing(true) only shows the spinner without calling the listener, so the listener
        // is read from the mListener field and called as a pull would call it.
        refresher.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresher, "mListener")).onRefresh();

        // Two rows with the new clip first show that the reload fetched the feed from the backend
        // again.
        assertTrue(await(() -> list(feed).getAdapter().getItemCount() == 2));
        assertEquals("New clip", text(row(feed, 0), R.id.fragment_content_details_add_comment_titleTV));
        assertTrue(await(() -> !refresher.isRefreshing()));
    }

    @Test
    public void likeAndUnlikeFromTheListReachTheBackendAndTheRow() throws Exception {
        // addContent returns the clip's id, which likers() is queried with.
        int clip = server.addContent("Clip", "driver", "http://127.0.0.1/v/1.mp4", null);
        FeedActivity feed = FeedHost.openFeed(1);

        row(feed, 0).findViewById(R.id.row_feed_item_likeCB).performClick();
        // Each check lays out row 0 again and reads the view currently bound to it.
        assertTrue(await(() -> "1".equals(text(row(feed, 0), R.id.row_feed_item_like_countTV))));
        assertTrue(((CheckBox) row(feed, 0).findViewById(R.id.row_feed_item_likeCB)).isChecked());
        assertTrue(await(() -> server.likers(clip).contains(ann.webId)));

        row(feed, 0).findViewById(R.id.row_feed_item_likeCB).performClick();
        // Once the clip is unliked, the count text goes back to empty rather than showing 0.
        assertTrue(await(() -> "".equals(text(row(feed, 0), R.id.row_feed_item_like_countTV))));
        assertTrue(await(() -> server.likers(clip).isEmpty()));
    }

    @Test
    public void aGuestIsAskedToRegisterInsteadOfLiking() throws Exception {
        AppPreferences.getInstance().clearUserSession();
        // Blocks until registration yields its first result that is not loading, so the guest
        // session exists before the feed opens.
        LoginRegisterRepository.getInstance().registerGuest().filter(r -> !r.isLoading()).blockingFirst();
        int clip = server.addContent("Clip", "driver", "http://127.0.0.1/v/1.mp4", null);
        FeedActivity feed = FeedHost.openFeed(1);

        CheckBox like = row(feed, 0).findViewById(R.id.row_feed_item_likeCB);
        like.performClick();
        assertTrue(await(() -> feed.getSupportFragmentManager().findFragmentByTag("MustRegisterDialogFragment") != null));
        // The click must not leave the box checked for a guest.
        assertFalse(like.isChecked());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) feed.getSupportFragmentManager()
                .findFragmentByTag("MustRegisterDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // peekNextStartedActivity does not remove the intent, so getNextStartedActivity below
        // still returns it.
        assertTrue(await(() -> shadowOf(feed).peekNextStartedActivity() != null));
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals(ConvertGuestActivity.class.getName(), next.getComponent().getClassName());
        // The guest's tap never reached the backend as a like.
        assertTrue(server.likers(clip).isEmpty());
    }

    @Test
    public void shareSendsTheContentLink() throws Exception {
        server.addContent("Clip", "driver", "http://127.0.0.1/v/7.mp4", null);
        FeedActivity feed = FeedHost.openFeed(1);

        row(feed, 0).findViewById(R.id.row_feed_item_shareIV).performClick();

        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent as its EXTRA_INTENT, and that intent's text must be
        // the clip's video URL as added.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/v/7.mp4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * owner must be an instance of the class that declares the field.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
