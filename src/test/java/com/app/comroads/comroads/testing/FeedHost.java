package com.app.comroads.comroads.testing;

import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.comments.CommentRepository;
import com.app.comroads.comroads.ui.screens.feed.contentDetails.ContentDetailsActivity;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * The feed screens as a user meets them: a fresh backend stand-in and feed cache, a signed-in user,
 * the feed opened, a row tapped to open its details (whose video surface is then created, as
 * Android does once the view is shown), and lookups of what the screen shows.
 */
public final class FeedHost {

    private FeedHost() {}

    public static BackendServer fresh() {
        Statics.clear(AppPreferences.class, "instance");
        Statics.clear(CommentRepository.class, "instance");
        BackendServer server = Backend.start();
        offMain(() -> {
            AppDatabase.getInstance().contentDao().clear();
            return 0;
        });
        return server;
    }

    /** Signs the user in as AuthService does after a login: user id and web id kept. */
    public static BackendServer.User signIn(BackendServer server, String name) {
        BackendServer.User user = server.addUser(name.toLowerCase() + "@mail.example", "secret1", name);
        AppPreferences.getInstance().setUserId(user.id);
        AppPreferences.getInstance().setWebId(user.webId);
        return user;
    }

    public static FeedActivity openFeed(int rows) throws InterruptedException {
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        assertTrue("feed rows", await(() -> list(feed).getAdapter().getItemCount() >= rows));
        return feed;
    }

    public static RecyclerView list(Activity activity) {
        return activity.findViewById(activity instanceof FeedActivity
                ? R.id.activity_feed_feedRV : R.id.activity_content_details_commentsRV);
    }

    /** The row at position, laid out (scrolled to first). */
    public static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row to open its details, and shows the details with their comments loaded. */
    public static ContentDetailsActivity openDetails(FeedActivity feed, int position) throws InterruptedException {
        row(feed, position).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        ContentDetailsActivity details = Robolectric.buildActivity(ContentDetailsActivity.class, intent).setup().get();
        SurfaceView surface = details.findViewById(R.id.activity_content_details_playerSV);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue("comments loaded", await(() ->
                details.findViewById(R.id.activity_content_details_delete_progress_bar).getVisibility() == View.GONE));
        return details;
    }

    /**
     * Runs the main looper, moving its clock on 50 ms a step (animations end, Snackbars take their
     * turn), until the condition holds, for at most 10 s.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** True once some TextView in the window shows text (a Snackbar's message, a dialog's). */
    public static boolean shows(Activity activity, String text) throws InterruptedException {
        return await(() -> find(activity.getWindow().getDecorView(), text));
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
