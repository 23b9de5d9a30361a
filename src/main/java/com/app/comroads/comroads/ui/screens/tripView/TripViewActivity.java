/*
 * Shows one recorded trip on a map and lets the user mark a past event on it. The launching screen
 * passes the trip's fields as intent extras. onCreate rebuilds the Trip, requests the trip report
 * in the background and asks for the map, and refreshMap draws the route only once both the map
 * and the report (or its failure) have arrived. Tapping near the route selects the nearest sample,
 * highlights a short window around it and turns the time panel into a create form. Creating looks
 * up a camera id in the stored camera history, submits the event and reports the outcome, setting
 * RESULT_OK on success.
 */
package com.app.comroads.comroads.ui.screens.tripView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistory;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.trips.Trip;
import com.app.comroads.comroads.domain.trips.TripReport;
import com.app.comroads.comroads.domain.trips.TripsApi;
import com.app.comroads.comroads.domain.trips.TripsRepo;
import com.app.comroads.comroads.ui.screens.FormatSdCardDialog;
import com.app.comroads.comroads.ui.screens.NoSpaceErrorDialog;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.CollectionUtils;
import com.app.comroads.comroads.utils.DebouncedClickListener;
import com.app.comroads.comroads.utils.GeoUtils;
import com.app.comroads.comroads.utils.messages.Placeholder;
import com.app.comroads.comroads.utils.messages.Result;
import com.app.comroads.comroads.utils.messages.RxBus;
import com.app.comroads.comroads.utils.messages.ValueHolder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TripViewActivity extends AppCompatActivity implements GoogleMap.OnMapClickListener, OnMapReadyCallback {

    private static final String TAG = TripViewActivity.class.getSimpleName();

    /**
     * Intent extra keys written by createIntent and read back in onCreate; both sides must use the
     * same constant for each value.
     */
    private static final String EXTRA_TRIP_ID = "trip_id";
    private static final String EXTRA_SOUTHEAST_LATITUDE = "buttom_east_latitude";
    private static final String EXTRA_NORTHWEST_LATITUDE = "top_west_latitude";
    private static final String EXTRA_NORTHWEST_LONGITUDE = "top_west_longitude";
    private static final String EXTRA_SOUTHEAST_LONGITUDE = "buttom_east_longitude";
    private static final String EXTRA_DISTANCE = "distance";
    private static final String EXTRA_TIME_START = "time_start";
    private static final String EXTRA_TIME_END = "time_end";

    /**
     * Passed to startActivityForResult so the caller can recognise this screen's result; RESULT_OK
     * is set only after an event with a non-empty camera id is submitted.
     */
    private static final int REQUEST_CODE_TRIP_VIEW = 1339;

    ConstraintLayout rootLayout;
    ProgressBar progressBar;
    TextView startTimeView;
    TextView startLabelView;
    TextView endTimeView;
    TextView endLabelView;
    Button createButton;
    Button cancelButton;
    Group createGroup;

    /**
     * Rebuilt in onCreate from the intent extras rather than passed as an object; missing extras
     * become 0, 0.0 or null.
     */
    Trip trip;
    // camera to 'center'
    double centerLatitude;
    double centerLongitude;
    SupportMapFragment mapFragment;

    /**
     * Null until onMapReady; refreshMap does nothing while it is null.
     */
    private GoogleMap map;

    /**
     * Set when the report request finishes, whether it succeeded or failed, so the progress bar is
     * hidden either way.
     */
    private boolean dataLoaded;
    /**
     * Report samples in the order the report returns them. It stays null if loading failed, and
     * then no route is drawn and no tap listener is set. onMapClick and the highlight code index
     * into it.
     */
    private List<TripReport.Sample> events;
    /**
     * Markers for the bounds of the tapped window, kept so removeMarkers can take them off; the
     * green Start and End markers drawn by refreshMap are not kept.
     */
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Red overlay for the selected window, replaced on every tap and removed on cancel or create.
     */
    private Polyline highlightPolyline;
    /**
     * Blue full route; refreshMap removes the old one before adding a new one so redraws don't
     * stack lines.
     */
    private Polyline routePolyline = null;
    /**
     * Holds the report request, the event submissions and the bus subscriptions, so onDestroy can
     * cancel all of them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Entry point for other screens; starting for a result lets the caller learn whether an event
     * was created.
     */
    public static void start(Activity context, Trip trip) {
        context.startActivityForResult(createIntent(context, trip), REQUEST_CODE_TRIP_VIEW);
    }

    private static Intent createIntent(Activity context, Trip trip) {
        Intent intent = new Intent(context, TripViewActivity.class);
        intent.putExtra(EXTRA_TRIP_ID, trip.tripId);
        intent.putExtra(EXTRA_SOUTHEAST_LATITUDE, trip.southEastLatitude);
        intent.putExtra(EXTRA_NORTHWEST_LATITUDE, trip.northWestLatitude);
        intent.putExtra(EXTRA_NORTHWEST_LONGITUDE, trip.northWestLongitude);
        intent.putExtra(EXTRA_SOUTHEAST_LONGITUDE, trip.southEastLongitude);
        intent.putExtra(EXTRA_DISTANCE, trip.distance);
        intent.putExtra(EXTRA_TIME_START, trip.timeStart);
        intent.putExtra(EXTRA_TIME_END, trip.timeEnd);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trip_view);
        rootLayout = (ConstraintLayout) findViewById(R.id.activity_trip_view_rootCL);
        progressBar = (ProgressBar) findViewById(R.id.activity_trip_view_progressbar);
        startTimeView = (TextView) findViewById(R.id.text_trip_start);
        startLabelView = (TextView) findViewById(R.id.activity_trip_view_start_labelTV);
        endTimeView = (TextView) findViewById(R.id.text_trip_end);
        endLabelView = (TextView) findViewById(R.id.activity_trip_view_end_labelTV);
        createButton = (Button) findViewById(R.id.activity_trip_view_new_event_createBTN);
        cancelButton = (Button) findViewById(R.id.activity_trip_view_new_event_cancelBTN);
        createGroup = (Group) findViewById(R.id.activity_trip_view_new_event_create_group);

        Intent intent = getIntent();
        // The user id comes from preferences, not from the intent; the trip id defaults to 0, and
        // coordinates and distance to 0.0, when an extra is absent.
        trip = new Trip(
                intent.getIntExtra(EXTRA_TRIP_ID, 0), AppPreferences.getInstance().getUserId(),
                intent.getStringExtra(EXTRA_TIME_START), intent.getStringExtra(EXTRA_TIME_END),
                intent.getDoubleExtra(EXTRA_SOUTHEAST_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_SOUTHEAST_LONGITUDE, 0.0),
                intent.getDoubleExtra(EXTRA_NORTHWEST_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_NORTHWEST_LONGITUDE, 0.0),
                intent.getDoubleExtra(EXTRA_DISTANCE, 0.0));

        // Started before the map is requested; whichever of the report and the map arrives second
        // triggers the drawing through refreshMap.
        loadEvents(trip.tripId);

        // Puts the panel in its read-only state, showing the trip's start and end strings as
        // received.
        showTripDetails();

        // center camera between the corners of the trip's bounding box
        centerLatitude = (trip.northWestLatitude + trip.southEastLatitude) / 2;
        centerLongitude = (trip.northWestLongitude + trip.southEastLongitude) / 2;

        // onMapReady checks mapFragment, so this assignment must happen before getMapAsync.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Bus listeners go into the same disposables as the network work and are released in
        // onDestroy.
        subscribeBus();
    }

    /**
     * Resets the bottom panel to read-only trip info. It clears both button listeners so handlers
     * from an earlier tap can't fire, animates the change and hides the create controls. Called at
     * start, on cancel and after create.
     */
    void showTripDetails() {
        createButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        TransitionManager.beginDelayedTransition(rootLayout);
        startLabelView.setText(R.string.trip_start);
        startTimeView.setText(trip.timeStart);
        endLabelView.setText(R.string.trip_end);
        endTimeView.setText(trip.timeEnd);
        createGroup.setVisibility(View.GONE);
    }

    /**
     * Fetches the trip report on an io thread and delivers it on the main thread, where both
     * callbacks touch views and the map.
     */
    private void loadEvents(final int tripId) {
        disposables.add(
                TripsRepo.getInstance().reportTrip(new TripsApi.ReportRequest(tripId))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<TripReport>() {
                                    @Override
                                    public void accept(TripReport result) throws Exception {
                                        onEventsLoaded(tripId, result);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable error) throws Exception {
                                        onEventsLoadFailed(tripId, error);
                                    }
                                }));
    }

    /**
     * Records success for analytics and stores the samples; refreshMap draws only if the map is
     * ready too.
     */
    private void onEventsLoaded(int tripId, TripReport tripReport) {
        dataLoaded = true;
        events = tripReport.getSamples();
        Analytics.getInstance().trackSingleTripSync(tripId, true);
        refreshMap();
    }

    /**
     * Failure still counts as loaded, so refreshMap can hide the progress bar and zoom out to 4
     * with no route; events stays null.
     */
    private void onEventsLoadFailed(int tripId, Throwable error) {
        dataLoaded = true;
        Timber.d(error);
        Analytics.getInstance().trackSingleTripSync(tripId, false);
        refreshMap();
    }

    /**
     * Chooses a zoom that fits the trip's bounding box into a 300-unit view with 256-unit tiles,
     * taking the tighter of the latitude and longitude fits. Each axis becomes a fraction of the
     * world span, and zoomForSize solves for the level. Example: a northwest longitude of 170 and
     * a southeast longitude of -170 give -340, wrapped to 20 degrees, a fraction of 20/360 ≈
     * 0.0556 and a level of log2(1.171875 / 0.0556) ≈ 4.40. A zero-width box gives an infinite
     * level, which the cap turns into 21.
     */
    private float computeZoom() {
        double latZoom = Math.abs(latitudeToMercator(trip.northWestLatitude) - latitudeToMercator(trip.southEastLatitude)) / Math.PI;

        // Adding 360 handles boxes that cross the antimeridian, where the east edge has a smaller
        // longitude than the west edge.
        double lngDiff = trip.southEastLongitude - trip.northWestLongitude;
        if (lngDiff < 0) {
            lngDiff += 360;
        }
        double lngZoom = lngDiff / 360;

        double zoom = Math.min(zoomForSize(300, 256, latZoom), zoomForSize(300, 256, lngZoom));

        return (float) Math.min(zoom, 21);
    }

    /**
     * Projects a latitude onto the Mercator y axis: log((1+sin)/(1-sin))/2 is the Mercator y,
     * clamped to ±PI so the poles stay finite, then halved. Example: 0 degrees gives 0; 45 degrees
     * gives sin 0.7071, ln(5.828)/2 ≈ 0.881, which halves to ≈ 0.441.
     */
    private static double latitudeToMercator(double latitude) {
        double a = Math.sin(latitude * Math.PI / 180.0);
        return Math.max(Math.min(Math.log((1 + a) / (1 - a)) / 2, Math.PI), -Math.PI) / 2; //PI is Mercator map size
    }

    /**
     * Solves mapSize = tileSize * 2^zoom * frac for zoom; a smaller fraction of the world yields a
     * higher zoom.
     */
    private static double zoomForSize(double mapSize, double tileSize, double frac) {
        return Math.log(mapSize / tileSize / frac) / Math.log(2);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Starts at the bounding-box center with zoom 10; refreshMap later changes only the zoom
        // and keeps this center.
        if (mapFragment != null) {
            map = googleMap;
            LatLng latLng = new LatLng(centerLatitude, centerLongitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f));

            // Draws now if the report already arrived; otherwise onEventsLoaded or
            // onEventsLoadFailed will.
            refreshMap();
        }
    }

    private void refreshMap() {
        // Both conditions are needed because the report and the map can arrive in either order.
        if (map != null && dataLoaded) {
            progressBar.setVisibility(View.GONE);

            if (events != null) {
                // The tap listener is set only when samples exist, which is what lets onMapClick
                // read events without a null check.
                map.setOnMapClickListener(this);

                PolylineOptions polylineOptions = new PolylineOptions();
                for (TripReport.Sample sample : events) {
                    polylineOptions.add(sample.getPoint().toLatLng());
                }
                polylineOptions.color(Color.BLUE);
                if (routePolyline != null) {
                    routePolyline.remove();
                    routePolyline = null;
                }
                routePolyline = map.addPolyline(polylineOptions);
                routePolyline.setWidth(10.0F);
            }

            // The 18 upper bound is set before either camera move. With samples, a green Start
            // marker and a default-coloured End marker mark the first and last sample and the
            // camera zooms to computeZoom over 400 ms. With an empty or missing list it zooms out
            // to 4.
            map.setMaxZoomPreference(18.0F);
            if (CollectionUtils.isNotEmpty(events)) {
                map.addMarker(
                        new MarkerOptions()
                                .position(events.get(0).getPoint().toLatLng())
                                .title("Start")
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                map.addMarker(new MarkerOptions().position(events.get(events.size() - 1).getPoint().toLatLng()).title("End"));
                map.animateCamera(CameraUpdateFactory.zoomTo(computeZoom()), 400, null);
            } else {
                map.animateCamera(CameraUpdateFactory.zoomTo(4.0F));
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Timber.d("The selected point is: %s", latLng.toString());
        float minDistance = 1000;
        int minPosition = -1;
        for (int i = 0; i < events.size(); i++) {
            float distance = GeoUtils.distanceBetween(events.get(i).getPoint().toLatLng(), latLng);
            if (distance < minDistance) {
                minDistance = distance;
                minPosition = i;
            }
        }
        if (minPosition >= 0) {
            Timber.d("Event time = %s", events.get(minPosition).getPoint().getTime());
            Timber.d("Event distance = %f", minDistance);
            // The sample time is parsed as UTC; a parse failure only prints the trace, and the tap
            // is then ignored.
            String eventTime = events.get(minPosition).getPoint().getTime();
            Date eventDate = null;
            try {
                eventDate = parseUtcDate(eventTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (null != eventDate) {
                Timber.d("Event time = %s", eventTime);
                Timber.d("Event distance = %f", minDistance);
                // The displayed window runs from 20 seconds before to 10 seconds after the sample
                // time.
                Date before = new Date(
                        eventDate.getTime() - TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS));
                Date after = new Date(
                        eventDate.getTime() + TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
                // The highlighted index range covers up to four samples before and two after,
                // clipped to the list. Example: a tap on index 2 of 10 samples gives 0..4; index 9
                // gives 5..9.
                int start = Math.max(0, minPosition - 4);
                int end = Math.min(events.size() - 1, minPosition + 2);
                if (end == -1) end = Math.min(start + 1, events.size() - 1);
                showEventRange(minPosition, start, end, before, after);
            }
        }
    }

    /**
     * Draws the red window and its bound markers, then switches the panel into create mode for the
     * sample at position.
     */
    private void showEventRange(int position, int start, int end, Date before, Date after) {
        drawHighlightRoute(start, end);
        drawStartEndMarkers(events.get(start).getPoint(), events.get(end).getPoint());
        showCreatePanel(
                events.get(position).getPoint(),
                events.get(start).getPoint(),
                events.get(end).getPoint(),
                before,
                after);
    }

    /**
     * Clears the previous highlight first so only one selection is shown; start and end are both
     * included.
     */
    private void drawHighlightRoute(int start, int end) {
        removeHighlightRoute();
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = start; i <= end; i++) {
            polylineOptions.add(events.get(i).getPoint().toLatLng());
        }
        polylineOptions.color(Color.RED);
        highlightPolyline = map.addPolyline(polylineOptions);
        highlightPolyline.setWidth(10.0F);
    }

    /**
     * Replaces any earlier selection markers, so at most one pair is on the map.
     */
    private void drawStartEndMarkers(TripReport.Point startPoint, TripReport.Point endPoint) {
        removeMarkers();
        startMarker = map.addMarker(
                new MarkerOptions()
                        .position(startPoint.toLatLng())
                        .title(getString(R.string.activity_trip_view_new_event_start))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
        endMarker = map.addMarker(
                new MarkerOptions()
                        .position(endPoint.toLatLng())
                        .title(getString(R.string.activity_trip_view_new_event_end))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
    }

    /**
     * Wires the two buttons and turns the panel into the create form, showing the window times in
     * the device zone. Create clears the selection and restores the panel before submission
     * starts, so a later failure shows only as a snackbar.
     */
    private void showCreatePanel(
            final TripReport.Point eventPoint,
            TripReport.Point startPoint,
            TripReport.Point endPoint,
            Date beforeEvent,
            Date afterEvent) {
        Analytics.getInstance().trackMapClick();
        createButton.setOnClickListener(
                new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        removeMarkers();
                        removeHighlightRoute();
                        showTripDetails();
                        createEventAt(eventPoint);
                    }
                });
        cancelButton.setOnClickListener(this::onCancelClicked);

        TransitionManager.beginDelayedTransition(rootLayout);
        startLabelView.setText(R.string.activity_trip_view_create_new_event_start_label);
        startTimeView.setText(formatDate(beforeEvent));
        endLabelView.setText(R.string.activity_trip_view_create_new_event_end_label);
        endTimeView.setText(formatDate(afterEvent));
        createGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the selection graphics and restores the trip panel, leaving the full route and its
     * markers in place.
     */
    private void onCancelClicked(View v) {
        removeMarkers();
        removeHighlightRoute();
        showTripDetails();
    }

    /**
     * Removes only the selection markers; the route's Start and End markers are not tracked and
     * stay.
     */
    void removeMarkers() {
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    void removeHighlightRoute() {
        if (highlightPolyline != null) {
            highlightPolyline.remove();
            highlightPolyline = null;
        }
    }

    /**
     * Formats in the device's default zone, so the window times appear as local time.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Turns ISO-style text with a 'T' separator and a ".000Z" suffix into "yyyy-MM-dd HH:mm:ss"
     * and reads it as UTC.
     */
    private Date parseUtcDate(String date) throws ParseException {
        String dateString = date.replace('T', ' ').replace(".000Z", "");
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.parse(dateString);
    }

    /**
     * Same normalisation, but reformats the UTC instant in the device zone; a parse failure yields
     * "".
     */
    private String toLocalTime(String date) {
        String dateString = date.replace('T', ' ').replace(".000Z", "");
        try {
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date mDate = fmt.parse(dateString);
            fmt.setTimeZone(TimeZone.getDefault());
            return fmt.format(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels pending report and event requests, so their callbacks no longer run
        // against a destroyed screen.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Looks up the camera id active at the point's local time, builds a past Event, submits it and
     * reports the outcome on the main thread; an error from any step ends in the failure snackbar.
     */
    void createEventAt(TripReport.Point point) {
        disposables.add(
                resolveCameraSsid(toLocalTime(point.getTime()))
                        .map(cameraSsid -> buildEvent(point, cameraSsid))
                        .flatMap(TripViewActivity::submitEvent)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onEventSubmitted, error -> {
                            Timber.d(error);
                            Snackbar.make(rootLayout, R.string.activity_trip_view_create_new_event_failed, Snackbar.LENGTH_LONG).show();
                        }));
    }

    /**
     * Converts the point time to local text again, the same conversion used for the camera lookup,
     * so the event carries that text.
     */
    private Event buildEvent(TripReport.Point point, String cameraSsid) {
        return Event.createPast(toLocalTime(point.getTime()), point.toLatLng(), cameraSsid);
    }

    /**
     * An event with an empty camera id is passed straight through without EventsManager, and
     * onEventSubmitted then reports it as a failure.
     */
    private static Publisher<Event> submitEvent(Event event) {
        if (event.getCameraId().isEmpty()) {
            return Flowable.just(event);
        } else {
            return EventsManager.getInstance().processEvent(event);
        }
    }

    /**
     * Success is judged by the camera id of the emitted event; only success sets RESULT_OK for the
     * caller.
     */
    private void onEventSubmitted(Event event) {
        if (event.getCameraId().isEmpty()) {
            Snackbar.make(rootLayout, R.string.activity_trip_view_create_new_event_failed, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(rootLayout, R.string.activity_trip_view_create_new_event_success, Snackbar.LENGTH_LONG).show();
            setResult(RESULT_OK);
        }
    }

    /**
     * switchMap turns the loaded history list into the chosen camera id.
     */
    private Flowable<String> resolveCameraSsid(String tappedTime) {
        return loadCameraHistory()
                .switchMap(events -> pickCameraSsid(tappedTime, events));
    }

    /**
     * Picks a camera id rather than a time. The scan relies on the list being
     * in ascending timestamp order: it returns the camera id of the entry just before the first
     * entry later than the tapped time. If no entry is later, or the first entry already is, it
     * falls back to the last entry's camera id, or "" for an empty list.
     */
    private static Publisher<String> pickCameraSsid(String tappedTime, List<CameraHistory> events) {
        // Created per call and starts in the device zone; its zone is changed below and ends on
        // the device zone, which is then used to parse the history dates.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        String defaultSsid = "";
        if (!events.isEmpty()) {
            defaultSsid = events.get(events.size() - 1).getSsid();
        }

        Date tripTime;
        try {
            // The tapped local text is parsed in the device zone, reformatted as UTC text, then
            // read back in the device zone. Example: on a device at UTC+2, "12:00:00" local
            // becomes "10:00:00", so history dates are compared against the UTC wall-clock reading
            // of the tap. Any parse failure, including an empty tappedTime from toLocalTime, falls
            // back to the default id.
            Date date = format.parse(tappedTime);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateString = format.format(date);
            format.setTimeZone(TimeZone.getDefault());
            tripTime = format.parse(dateString);
        } catch (ParseException e) {
            Timber.d(e);
            return Flowable.just(defaultSsid);
        }
        for (int i = 0; i < events.size(); i++) {
            CameraHistory event = events.get(i);
            String timeText = event.getDate();

            Date timestamp;
            try {
                // History dates are parsed in the device zone; one unreadable date stops the scan
                // and returns the default.
                timestamp = format.parse(timeText);
            } catch (ParseException e) {
                Timber.d(e);
                return Flowable.just(defaultSsid);
            }

            //noinspection ConstantConditions
            if (timestamp.after(tripTime)) {
                // Found first occurrence after.
                // Check if it is not first event
                if (i > 0) {
                    return Flowable.just(events.get(i - 1).getSsid());
                } else {
                    return Flowable.just(defaultSsid);
                }
            }
        }

        return Flowable.just(defaultSsid);
    }

    /**
     * Reads the current user's camera history from the local database on an io thread; take(1)
     * limits the stream to the first list.
     */
    private Flowable<List<CameraHistory>> loadCameraHistory() {
        int userId = AppPreferences.getInstance().getUserId();
        return Flowable.fromCallable(
                () -> queryCameraHistory(userId))
                .subscribeOn(Schedulers.io())
                .take(1L);
    }

    private static List<CameraHistory> queryCameraHistory(int userId) {
        return AppDatabase.getInstance().cameraHistoryDao().findByUserId(userId);
    }

    /**
     * Three message types arrive from the app-wide bus: ValueHolder opens the SD-card format
     * dialog, Result shows the format outcome and Placeholder opens the no-space dialog.
     */
    private void subscribeBus() {
        disposables.addAll(
                RxBus.getInstance().listen(ValueHolder.class)
                        .subscribe(this::onTypeOneEvent),
                RxBus.getInstance().listen(Result.class)
                        .subscribe(this::onFormatResult),
                RxBus.getInstance().listen(Placeholder.class)
                        .subscribe(this::onTypeThreeEvent));
    }

    /**
     * The current lifecycle state is handed to the dialog together with the message's name, tag
     * and info.
     */
    private void onTypeOneEvent(ValueHolder valueHolder) {
        Timber.d("Event Type One Received");
        FormatSdCardDialog.show(
                getLifecycle().getCurrentState(),
                valueHolder.getName(),
                valueHolder.getTag(),
                valueHolder.getInfo(),
                getSupportFragmentManager());
    }

    /**
     * Picks the success or failure text from the result flag and shows it as a long snackbar.
     */
    private void onFormatResult(Result result) {
        int formatResultMessage = result.isSuccess()
                ? R.string.format_sd_card_result_success
                : R.string.format_sd_card_result_failure;
        Snackbar.make(rootLayout, formatResultMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The message carries no data; its arrival alone opens the dialog.
     */
    private void onTypeThreeEvent(Placeholder empty) {
        NoSpaceErrorDialog.show(getLifecycle().getCurrentState(), getSupportFragmentManager());
    }
}
