/*
 * Builds a trip with seven samples on the backend, opens the trip view for it and checks that the
 * map shows the route with start and end markers. A tap on the route opens the new-event form, and
 * pressing create returns RESULT_OK to the caller. Map loading and drawing run asynchronously, so
 * each check polls with Statics.await. Rx plugins and the backend server are reset after each test
 * so neither carries into the next.
 */
package com.app.comroads.comroads.ui.screens.tripView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistory;
import com.app.comroads.comroads.domain.trips.Trip;
import com.app.comroads.comroads.driving.DrivingHost;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TripViewTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        BackendServer.stop();
    }

    @Test
    public void theRouteIsDrawnAndATappedPointBecomesAPastEvent() throws Exception {
        BackendServer server = Backend.start();
        long start = System.currentTimeMillis() - 3600_000;
        // The trip starts an hour ago and lasts 60 s; 4712 is also passed to DrivingHost and the
        // camera-history row.
        int tripId = server.addTrip(4712, new Date(start), new Date(start + 60_000), 0.6);
        for (int i = 0; i < 7; i++) {
            // Seven samples 10 s apart, latitude rising by 0.001 from 52.500 to 52.506 at i = 6,
            // which is 60 s in and matches the trip end.
            server.addTripSample(tripId, 52.50 + i * 0.001, 13.40, new Date(start + i * 10_000));
        }
        DrivingHost.start(4712);
        // The insert runs off the main thread and waits for it to complete.
        Statics.offMain(() -> {
            AppDatabase.getInstance().cameraHistoryDao().insert(new CameraHistory("YI_CAM", 4712));
            return true;
        });

        // A bare host activity captures the intent that start sends out.
        Activity trips = Robolectric.buildActivity(Activity.class).setup().get();
        TripViewActivity.start(trips, new Trip(tripId, 4712, "2026-01-01 10:00:00", "2026-01-01 10:01:00",
                52.50, 13.40, 52.506, 13.40, 0.6));
        // start launches the trip view for a result, which the last assert reads back.
        Intent intent = shadowOf(trips).getNextStartedActivityForResult().intent;
        TripViewActivity activity = Robolectric.buildActivity(TripViewActivity.class, intent).setup().get();
        // A one-element array lets the callback lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);

        assertTrue(Statics.await(() -> map[0] != null && map[0].getPolylines().size() == 1));
        // One polyline point for each of the seven samples.
        assertEquals(7, map[0].getPolylines().get(0).getPoints().size());
        // The start marker sits at the first sample, 52.5, and the end marker at the last, 52.506.
        assertEquals("[Start 52.5, End 52.506]", markers(map[0]));

        // 52.5031 lies between the samples at 52.503 and 52.504.
        map[0].performClick(new LatLng(52.5031, 13.40));
        View create = activity.findViewById(R.id.activity_trip_view_new_event_createBTN);
        assertTrue(Statics.await(create::isShown));
        create.performClick();
        // Creating the event sets RESULT_OK on the trip view for the caller.
        assertTrue(Statics.await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK));
    }

    private static String markers(GoogleMap map) {
        // Lists each marker as its title and latitude, in the map's marker order.
        List<String> out = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            out.add(marker.getTitle() + " " + marker.getPosition().latitude);
        }
        return out.toString();
    }
}
