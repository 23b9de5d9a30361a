/*
 * Turns a stream of view intents into a stream of immutable ActiveTripViewState values held in a
 * ViewModel. Intents passed to sendIntents enter a PublishProcessor. The first intent of each kind
 * is mapped to its data source: trip stats, camera connection state or camera events. Every result
 * those sources emit is folded by reduceState into the previous state, starting from
 * ActiveTripViewState.empty(). The constructor subscribes this pipeline once into a
 * BehaviorProcessor, so getStates gives each new subscriber the latest state first and then the
 * later ones.
 */
package com.app.comroads.comroads.ui.screens.letsDrive.activeTrip;

import android.arch.lifecycle.ViewModel;
import android.util.Pair;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.camera.CameraConnectionFlows;
import com.app.comroads.comroads.domain.camera.CameraConnectionFlows.ConnectionState;
import com.app.comroads.comroads.domain.camera.CameraTripStats;
import com.app.comroads.comroads.domain.camera.EventResult;
import com.app.comroads.comroads.domain.camera.EventsRepo;
import com.app.comroads.comroads.domain.camera.EventsRepo.EventsLoaded;
import com.app.comroads.comroads.ui.screens.letsDrive.activeTrip.ActiveTripIntent.CameraIntent;
import com.app.comroads.comroads.ui.screens.letsDrive.activeTrip.ActiveTripIntent.ConnectIntent;
import com.app.comroads.comroads.ui.screens.letsDrive.activeTrip.ActiveTripIntent.TripDataIntent;

import io.reactivex.Flowable;

import java.util.Date;

import org.reactivestreams.Publisher;

public class ActiveTripPresenter extends ViewModel {
    private CameraTripStats tripDataSource;
    private EventsRepo cameraSource;

    /**
     * Intents from every sendIntents call are funneled here. A PublishProcessor delivers only to
     * current subscribers, so the pipeline must be subscribed before intents arrive, which the
     * constructor does.
     */
    private io.reactivex.processors.PublishProcessor<ActiveTripIntent> intents;
    /**
     * Holds the latest reduced state and replays it to view subscribers that attach later, such as
     * a recreated view.
     */
    private io.reactivex.processors.BehaviorProcessor<ActiveTripViewState> states;

    public ActiveTripPresenter(CameraTripStats tripDataSource, EventsRepo cameraSource) {
        this.tripDataSource = tripDataSource;
        this.cameraSource = cameraSource;
        this.intents = io.reactivex.processors.PublishProcessor.create();
        this.states = io.reactivex.processors.BehaviorProcessor.create();
        // Subscribed once here, so state accumulates for the ViewModel's lifetime whether or not
        // any view is subscribed.
        buildStateStream().subscribe(states);
    }

    public void sendIntents(Flowable<ActiveTripIntent> activeTripIntentFlow) {
        // Each call subscribes the given flow into the shared processor. Intents of a kind already
        // handled are dropped by mergeIntents, so a repeated call does not start a second source.
        activeTripIntentFlow.subscribe(intents);
    }

    public Flowable<ActiveTripViewState> getStates() {
        // distinctUntilChanged compares with equals, which ActiveTripViewState does not override,
        // so it only drops a state instance re-emitted unchanged, as when reduceState returns its
        // input. onBackpressureLatest keeps only the newest state if the subscriber falls behind.
        return states.distinctUntilChanged().onBackpressureLatest();
    }

    private Flowable<ActiveTripViewState> buildStateStream() {
        return intents
                .compose(this::combineIntents)
                .doOnNext(ActiveTripPresenter::logState);
    }

    private Publisher<ActiveTripViewState> combineIntents(Flowable<ActiveTripIntent> intentFlow) {
        // publish shares one upstream subscription among the three ofType branches. flatMap keeps
        // every started source subscribed and interleaves their results. scan emits the empty seed
        // first, then each reduced state.
        return intentFlow.publish(ActiveTripPresenter::mergeIntents)
                .flatMap(this::toDataSource)
                .scan(ActiveTripViewState.empty(), ActiveTripPresenter::reduceState);
    }

    // Only the first intent of each type is passed on
    private static Publisher<ActiveTripIntent> mergeIntents(Flowable<ActiveTripIntent> activeTripIntent$) {
        return Flowable.merge(
                activeTripIntent$.ofType(TripDataIntent.class).take(1L),
                activeTripIntent$.ofType(CameraIntent.class).take(1L),
                activeTripIntent$.ofType(ConnectIntent.class).take(1L)
        );
    }

    /**
     * Maps an intent to the long-lived source of results for it. An intent of any other class
     * throws inside flatMap, which ends the state stream with an error.
     */
    private Publisher<? extends EventResult> toDataSource(ActiveTripIntent intent) {
        if (intent instanceof TripDataIntent) {
            return tripDataSource
                    .observeStats()
                    .map(ActiveTripData::fromPair);
        }
        if (intent instanceof CameraIntent) {
            return CameraConnectionFlows.observeState(CameraServiceConnection.getInstance());
        }
        if (intent instanceof ConnectIntent) {
            return cameraSource.observeEvents();
        }

        throw new IllegalArgumentException("Don't know how to handle intent: " + intent.toString());
    }

    /**
     * Each result yields a new state built from the previous one. Connected and Disconnected both
     * clear the connecting flags and the icon. A ConnectionState whose status matches no case, or
     * a result of another type, returns the same state instance, which getStates then filters out.
     */
    private static ActiveTripViewState reduceState(ActiveTripViewState state, EventResult result) {
        if (result instanceof ActiveTripData) {
            // withTripData keeps only the event progress from the old state, so a trip sample also
            // resets the connecting flags and the camera icon.
            return ActiveTripViewState.withTripData(state, (ActiveTripData) result);
        }

        if (result instanceof ConnectionState) {
            ConnectionState connectionState = (ConnectionState) result;
            switch (connectionState.getStatus()) {
                case Disconnected:
                case Connected:
                    return ActiveTripViewState.withConnectingCleared(state);
                case Connecting:
                    return ActiveTripViewState.withConnecting(state, connectionState.getCamera());
                case ConnectingError:
                    return ActiveTripViewState.withConnectingError(state, connectionState.getCamera());
            }
        } else if (result instanceof EventsLoaded) {
            return ActiveTripViewState.withEventProgress(state, ((EventsLoaded) result).getEvent().getProgress());
        }

        return state;
    }

    private static void logState(ActiveTripViewState state) {
        timber.log.Timber.d(state.toString());
    }

    /**
     * Immutable sample of trip distance and start time, emitted as a result by the trip stats
     * source.
     */
    static class ActiveTripData implements EventResult {
        private final Date activeTripStart;
        private final float activeTripDistance;

        /**
         * Unboxes the Float, so a pair whose first value is null throws NullPointerException.
         */
        public static ActiveTripData fromPair(Pair<Float, Date> distAndTimePair) {
            return new ActiveTripData(
                    distAndTimePair.first,
                    distAndTimePair.second
            );
        }

        private ActiveTripData(float activeTripDistance, Date activeTripStart) {
            this.activeTripStart = activeTripStart;
            this.activeTripDistance = activeTripDistance;
        }

        public Date getStartTime() {
            return activeTripStart;
        }

        public float getDistance() {
            return activeTripDistance;
        }

        @Override
        public String toString() {
            return "ActiveTripData{" +
                    "activeTripStart=" + activeTripStart +
                    ", activeTripDistance=" + activeTripDistance +
                    '}';
        }
    }
}
