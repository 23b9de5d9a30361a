/*
 * Checks that the trips tab of LibraryActivity lists only the signed-in driver's trips, newest
 * first, after a first request that fails and is retried, and that a refresh picks up a newer
 * trip. distances lays out the list at a fixed size and reads each row's distance text. tearDown
 * resets the RxJava hooks and stops the server after each test.
 */
package com.app.comroads.comroads.ui.screens.library.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.library.LibraryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TripsListTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        BackendServer.stop();
    }

    @Test
    public void libraryListsTheUsersTripsNewestFirstAfterARetryAndAPull() throws Exception {
        BackendServer server = Backend.start();
        long now = System.currentTimeMillis();
        server.addTrip(4711, new Date(now - 3 * DAY), new Date(now - 3 * DAY + 1800_000), 12.4);
        server.addTrip(4711, new Date(now - DAY), new Date(now - DAY + 600_000), 0.456);
        // A trip for user 99; since driver 4711 is started, it must not appear.
        server.addTrip(99, new Date(now - 2 * DAY), new Date(now - 2 * DAY + 600_000), 3);
        // The first trips request fails with 500, so the tab shows its retry button.
        server.failNext("api/user_trips_by_time_and_count", 1, 500, "down");
        DrivingHost.start(4711);
        Activity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.activity_library_viewpager)).setCurrentItem(1);

        // The trips list is on page 1 of the library pager, selected just above.
        View retry = activity.findViewById(R.id.fragment_trips_no_trips_found_retryBTN);
        assertTrue(Statics.await(() -> retry != null && retry.isShown()));
        retry.performClick();
        assertTrue(Statics.await(() -> distances(activity).size() == 2));
        // Newest first: the trip from one day ago (0.456) shows as "456 m" and the one from three
        // days ago (12.4) as "12 km".
        assertEquals("[456 m, 12 km]", distances(activity).toString());

        // A trip ending now with 1.6 shows as "2 km" at the top after the refresh.
        server.addTrip(4711, new Date(now - 3600_000), new Date(now), 1.6);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.fragment_trips_containerCL).getParent();
        // The private mListener field is read by reflection and its onRefresh is called, as a
        // swipe gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(Statics.await(() -> distances(activity).size() == 3));
        assertEquals("[2 km, 456 m, 12 km]", distances(activity).toString());
    }

    private static List<String> distances(Activity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.fragment_trips_recyclerView);
        // Returns an empty list while the list is missing or hidden, so polls keep waiting instead
        // of failing.
        if (list != null && list.isShown()) {
            // Measures and lays out the list at 720 × 2000 so that its rows exist as children to
            // read.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                texts.add(((TextView) list.getChildAt(i).findViewById(R.id.row_trip_item_distanceTV)).getText().toString());
            }
        }
        return texts;
    }
}
