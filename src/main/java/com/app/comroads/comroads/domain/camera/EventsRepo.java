/*
 * Singleton connecting camera detection, the Wi-Fi connection and the events store. observeResults
 * waits for the first nearby camera match and resolves its SSID, reading the history database for
 * a dummy camera. It then records a BUTTON event for that SSID and emits an IdleResult for each
 * processed item. observeEvents wraps each store state in EventsLoaded, and observeEventCount
 * recounts events whenever the connected SSID changes.
 */
package com.app.comroads.comroads.domain.camera;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistory;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.wifi.WifiMonitor;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.List;
import timber.log.Timber;

public class EventsRepo {

    /**
     * The three dependencies are fetched from their singletons on the first call; every later call
     * returns that same object.
     */
    public static EventsRepo getInstance() {
        if (instance == null) {
            synchronized (EventsRepo.class) {
                if (instance == null) {
                    instance = new EventsRepo(
                            CameraConfigRepository.getInstance(),
                            WifiMonitor.getInstance(),
                            EventsManager.getInstance());
                }
            }
        }
        return instance;
    }

    private static volatile EventsRepo instance;
    private CameraConfigRepository cameraRepo;
    private WifiMonitor wifiRepo;
    private EventsManager eventStore;

    private EventsRepo(
            final CameraConfigRepository cameraRepo,
            final WifiMonitor wifiRepo,
            final EventsManager eventStore) {
        this.cameraRepo = cameraRepo;
        this.wifiRepo = wifiRepo;
        this.eventStore = eventStore;
    }

    public Flowable<EventResult> observeResults() {
        // take(1) stops after the first distinct match, so one subscription records a single
        // button event; each item that processEvent emits becomes an IdleResult and the event
        // itself is dropped.
        return CameraDetector.matchNearbyCameras(cameraRepo, wifiRepo).distinctUntilChanged()
                .take(1)
                .switchMap(this::resolveSsid)
                .map(EventsRepo::buttonEvent)
                .flatMap(eventStore::processEvent)
                .map(EventsRepo::emptyResult);
    }

    // a dummy camera has no SSID of its own, so the last one from the history is used
    private Publisher<String> resolveSsid(final CameraConfig config) {
        // The database read is moved onto the io scheduler; without subscribeOn, fromCallable
        // would query on the subscribing thread.
        if (config.isDummy()) {
            return Flowable
                    .fromCallable(this::queryDatabase)
                    .subscribeOn(Schedulers.io())
                    .map(EventsRepo::lastSsidOf);
        } else return Flowable.just(config.getSsid());
    }

    /**
     * The history is queried with the user id, which getCurrentUserId returns.
     */
    private List queryDatabase() {
        return AppDatabase.getInstance().cameraHistoryDao().findByUserId(getCurrentUserId());
    }

    /**
     * Takes the last element, so the DAO's list order decides which SSID is used; with an empty
     * history, get(-1) throws and the stream ends with that error.
     */
    private static String lastSsidOf(final List<CameraHistory> history) {
        return history.get(history.size() - 1).getSsid();
    }

    /**
     * Every event from this repository has the type "BUTTON" and carries the resolved SSID.
     */
    private static Event buttonEvent(final String ssid) {
        return Event.createNow("BUTTON", ssid);
    }

    /**
     * The processed event is discarded; subscribers only learn that processing produced an item.
     */
    private static EventResult emptyResult(final Event event) {
        return new IdleResult();
    }

    public Flowable<EventsLoaded> observeEvents() {
        return eventStore.observeStates()
                .map(EventsLoaded::new);
    }

    /**
     * distinctUntilChanged skips recounting when the same SSID is reported again; flatMap does not
     * cancel earlier count streams, so counts for a previous SSID can still arrive after a switch.
     */
    public Flowable<ActiveEventCount> observeEventCount() {
        return CameraServiceConnection.getInstance()
                .getCurrentSsid().distinctUntilChanged()
                .flatMap(this::countEventsForSsid)
                .doOnNext(EventsRepo::logActiveEvents)
                .map(ActiveEventCount::new);
    }

    private Publisher<Integer> countEventsForSsid(String ssid) {
        // The placeholder SSID gets a fixed count of 0 without querying the store.
        if (ssid.equals("dummy_ssid")) {
            return Flowable.just(0);
        } else {
            return eventStore.countEvents(ssid);
        }
    }

    private static void logActiveEvents(Integer count) {
        Timber.d("Active event count: %d", count);
    }

    private int getCurrentUserId() {
        return AppPreferences.getInstance().getUserId();
    }

    public static class IdleResult implements EventResult {
    }

    /**
     * Wraps one EventProgress state emitted by the store.
     */
    public static class EventsLoaded implements EventResult {
        private final EventProgress event;

        public EventsLoaded(EventProgress event) {
            this.event = event;
        }

        public EventProgress getEvent() {
            return event;
        }
    }

    public static class ActiveEventCount implements EventResult {
        private final int count;

        public ActiveEventCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

}
