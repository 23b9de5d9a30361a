/*
 * Singleton that exposes whether a camera is connected for trip purposes and, while it is, the
 * live trip distance and last trip time. observeConnected feeds nearby-camera matching through
 * TripStartGate and drops repeated values. observeStats switches on each change, so a disconnect
 * cancels the trip streams and replaces them with a zeroed pair.
 */
package com.app.comroads.comroads.domain.camera;

import android.util.Pair;

import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.trips.TripStartGate;
import com.app.comroads.comroads.domain.trips.TripsRepo;
import com.app.comroads.comroads.wifi.WifiMonitor;

import io.reactivex.Flowable;

import org.reactivestreams.Publisher;

import java.util.Date;
import timber.log.Timber;

public class CameraTripStats {

    private volatile static CameraTripStats instance;

    /**
     * The volatile field makes the instance built inside the lock visible to threads that skip the
     * lock on the first check.
     */
    public static CameraTripStats getInstance() {
        if (instance == null) {
            synchronized (CameraTripStats.class) {
                if (instance == null)
                    instance = new CameraTripStats(CameraConfigRepository.getInstance(), WifiMonitor.getInstance(), TripsRepo.getInstance());
            }
        }
        return instance;
    }

    private CameraConfigRepository dataSource;
    private WifiMonitor wifiSource;
    private TripsRepo tripsRepo;

    private CameraTripStats(CameraConfigRepository dataSource, WifiMonitor wifiSource, TripsRepo tripsRepo) {
        this.dataSource = dataSource;
        this.wifiSource = wifiSource;
        this.tripsRepo = tripsRepo;
    }

    public Flowable<Boolean> observeConnected() {
        return
                TripStartGate.canStartTrip(CameraDetector.matchNearbyCameras(dataSource, wifiSource), CameraDetector.isCameraNearby())
                        .distinctUntilChanged()
                        .doOnNext(CameraTripStats::logConnected);
    }

    private static void logConnected(Boolean connected) {
        Timber.d("Camera Connected: %b", connected);
    }

    public Flowable<Pair<Float, Date>> observeStats() {
        // switchMap unsubscribes the previous inner stream on each new connected value, so stats
        // from an earlier connection stop as soon as the state changes.
        return observeConnected().switchMap(this::statsFor);
    }

    /**
     * When connected, a pair is emitted once both distance and time have a value, and again on
     * every change to either. When disconnected, a single pair of 0 distance and the epoch date is
     * emitted.
     */
    private Publisher<Pair<Float, Date>> statsFor(Boolean connected) {
        if (connected) {
            Flowable<Float> distance = observeDistance();
            Flowable<Date> activeCameraTripDate = observeLastTrip();

            return Flowable.combineLatest(distance, activeCameraTripDate, Pair::create);
        } else return Flowable.just(Pair.create(0f, new Date(0)));
    }

    private Flowable<Float> observeDistance() {
        return tripsRepo.observeDistance();
    }

    private Flowable<Date> observeLastTrip() {
        return tripsRepo.observeTime();
    }
}
