/*
 * Tracks which processing or cloud stage each event is in, keyed by the event's start date, with
 * one reactive map per stage held by a lazily created process-wide singleton. Most setters move a
 * date forward: they remove it from the maps of the stages before it and then record it in their
 * own map. Cloud download is tracked on its own, and setCloudDownload leaves the other maps alone.
 * observeActiveEvent reduces the six processing maps to the one event to show, observeAll relays
 * each map's changes, and getAllEvents takes a merged snapshot.
 */
package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.utils.rx.ReactiveMap;
import io.reactivex.Flowable;
import logging.core.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class EventStateStore {
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed store.
     */
    private static volatile EventStateStore instance;

    static EventStateStore getInstance() {
        // The unsynchronized first check keeps later calls lock-free; the second check inside the
        // lock stops two threads that both saw null from each creating a store.
        if (instance == null) {
            synchronized (EventStateStore.class) {
                if (instance == null) {
                    instance = new EventStateStore();
                }
            }
        }
        return instance;
    }

    private final Object lock = new Object();

    // Processing
    private ReactiveMap<Date, EventProgress> addressPending = new ReactiveMap<>();
    private ReactiveMap<Date, EventProgress> calcDelay = new ReactiveMap<>();
    /**
     * Values here carry the remTime passed to setCameraDelay as their progress number.
     */
    private ReactiveMap<Date, EventProgress> cameraDelay = new ReactiveMap<>();
    private ReactiveMap<Date, EventProgress> clipFinding = new ReactiveMap<>();
    private ReactiveMap<Date, EventProgress> downloadPending = new ReactiveMap<>();
    /**
     * Values here carry the download progress passed to setCameraDownload.
     */
    private ReactiveMap<Date, EventProgress> cameraDownload = new ReactiveMap<>();

    // Cloud
    private ReactiveMap<Date, EventProgress> cloudPending = new ReactiveMap<>();
    /**
     * Entered only through setCloudPendingWifi, which also removes the date from cloudPending and
     * cloudUpload, so a date is in at most one of those three maps at a time.
     */
    private ReactiveMap<Date, EventProgress> cloudPendingWifi = new ReactiveMap<>();
    private ReactiveMap<Date, EventProgress> cloudUpload = new ReactiveMap<>();
    /**
     * Written only by setCloudDownload; removed only by removeAllStates, so it can hold a date
     * that also sits in any other stage.
     */
    private ReactiveMap<Date, EventProgress> cloudDownload = new ReactiveMap<>();

    private EventStateStore() {
    }

    /**
     * Empties five processing maps but keeps addressPending and all four cloud maps. Entries are
     * removed one key at a time, not by replacing the maps.
     */
    public void clearStale() {
        for (Date date : calcDelay.keySet()) {
            calcDelay.remove(date);
        }
        for (Date date : cameraDelay.keySet()) {
            cameraDelay.remove(date);
        }
        for (Date date : clipFinding.keySet()) {
            clipFinding.remove(date);
        }
        for (Date date : downloadPending.keySet()) {
            downloadPending.remove(date);
        }
        for (Date date : cameraDownload.keySet()) {
            cameraDownload.remove(date);
        }
    }

    /**
     * combineLatest emits only after each of the six sources has emitted at least once, and then
     * again whenever any of them changes. Each result is passed through selectActiveEvent and
     * logged; the cloud maps do not feed into it.
     */
    Flowable<EventProgress> observeActiveEvent() {
        return Flowable.combineLatest(
                addressPending.changes().onBackpressureLatest(),
                calcDelay.changes().onBackpressureLatest(),
                cameraDelay.changes().onBackpressureLatest(),
                clipFinding.changes().onBackpressureLatest(),
                downloadPending.changes().onBackpressureLatest(),
                cameraDownload.changes().onBackpressureLatest(),
                EventStateStore::selectActiveEvent
        ).doOnNext(EventStateStore::logActiveEvent)
                .onBackpressureLatest();
    }

    /**
     * Picks a single event using a fixed priority: cameraDownload, then downloadPending,
     * clipFinding, cameraDelay, calcDelay, and addressPending last. For example, if one date is in
     * calcDelay and another is in downloadPending, the downloadPending entry is returned.
     */
    private static EventProgress selectActiveEvent(Map addressPending,
                                                   Map calcDelay,
                                                   Map cameraDelay,
                                                   Map clipFinding,
                                                   Map downloadPending,
                                                   Map cameraDownload) {
        // Inside a stage, the entry returned is whichever key the map's iterator yields first.
        if (cameraDownload.keySet().iterator().hasNext()) {
            return (EventProgress) cameraDownload.get(cameraDownload.keySet().iterator().next());
        } else if (downloadPending.keySet().iterator().hasNext()) {
            return (EventProgress) downloadPending.get(downloadPending.keySet().iterator().next());
        } else if (clipFinding.keySet().iterator().hasNext()) {
            return (EventProgress) clipFinding.get(clipFinding.keySet().iterator().next());
        } else if (cameraDelay.keySet().iterator().hasNext()) {
            EventProgress progress = null;
            // Starting at -1 means any progress of 0 or more replaces it; for remaining times 5
            // and 12, the entry with 12 is chosen.
            int highestPercent = -1;
            for (Date date : (Set<Date>) cameraDelay.keySet()) {
                EventProgress p = ((EventProgress) cameraDelay.get(date));
                if (p.getProgress() > highestPercent) {
                    highestPercent = p.getProgress();
                    progress = p;
                }
            }
            if (progress != null) {
                return progress;
            }
            // Reached only when every cameraDelay progress is -1 or lower, because no entry beat
            // the starting value.
            return (EventProgress) cameraDelay.get(cameraDelay.keySet().iterator().next());
        } else if (calcDelay.keySet().iterator().hasNext()) {
            return (EventProgress) calcDelay.get(calcDelay.keySet().iterator().next());
        } else if (addressPending.keySet().iterator().hasNext()) {
            return (EventProgress) addressPending.get(addressPending.keySet().iterator().next());
        }

        // Returned when all six processing maps are empty, so subscribers always get a non-null
        // value.
        return EventProgress.createDefault();
    }

    private static void logActiveEvent(EventProgress active) {
        Logger.debug("EventsProcessing - found active event %s", active.toString());
    }


    /**
     * Unlike observeActiveEvent, this does not wait for every source. Each emission is the change
     * of just one stage's map, so subscribers see the ten stages interleaved, not combined.
     */
    Flowable<Map<Date, EventProgress>> observeAll() {

        return Flowable.merge(
                addressPending.changes().onBackpressureLatest(),
                calcDelay.changes().onBackpressureLatest(),
                cameraDelay.changes().onBackpressureLatest(),
                clipFinding.changes().onBackpressureLatest()
        ).mergeWith(
                cameraDownload.changes().onBackpressureLatest()
        ).mergeWith(
                downloadPending.changes().onBackpressureLatest()
        ).mergeWith(
                cloudPending.changes().onBackpressureLatest()
        ).mergeWith(
                cloudPendingWifi.changes().onBackpressureLatest()
        ).mergeWith(
                cloudUpload.changes().onBackpressureLatest()
        ).mergeWith(
                cloudDownload.changes().onBackpressureLatest()
        );
    }

    Map<Date, EventProgress> getAllEvents() {
        // The copy is built in a fixed order, so for a date found in several maps the map added
        // last wins. For example, a date in both cloudPending and cloudDownload ends up with its
        // cloudDownload progress.
        Map<Date, EventProgress> allEvents = new HashMap<>(addressPending);
        allEvents.putAll(calcDelay);
        allEvents.putAll(cameraDelay);
        allEvents.putAll(clipFinding);
        allEvents.putAll(downloadPending);
        allEvents.putAll(cameraDownload);
        allEvents.putAll(cloudPending);
        allEvents.putAll(cloudPendingWifi);
        allEvents.putAll(cloudUpload);
        allEvents.putAll(cloudDownload);
        return allEvents;
    }


    void setFindingAddress(Date date) {
        // The existing progress object is kept if the date is already waiting for an address.
        if (!addressPending.containsKey(date)) {
            addressPending.put(date, new EventProgress(date, EventProgress.ProgressType.FINDING_ADDRESS));
        }
    }

    void clearFindingAddress(Date date) {
        addressPending.remove(date);
    }

    void setCalcDelay(Date date) {
        // Entering a stage removes the date from earlier stages, so the active-event priority does
        // not count it twice.
        addressPending.remove(date);
        if (!calcDelay.containsKey(date)) {
            calcDelay.put(date, new EventProgress(date, EventProgress.ProgressType.CALC_DELAY));
        }
    }

    void clearCalcDelay(Date date) {
        // Clearing a stage also clears the earlier stages for that date.
        addressPending.remove(date);
        calcDelay.remove(date);
    }


    void setCameraDelay(Date date, int remTime) {
        addressPending.remove(date);
        calcDelay.remove(date);
        // An update with the same remTime is skipped; any other value replaces the entry. For
        // example, 10 followed by 10 does nothing, while 10 followed by 9 puts a new entry.
        if (cameraDelay.containsKey(date) && cameraDelay.get(date).getProgress() == remTime) {
            return;
        }
        cameraDelay.put(date, new EventProgress(date, EventProgress.ProgressType.CAMERA_DELAY, remTime));
    }

    void clearCameraDelay(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
    }

    void setClipFinding(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        // The first FINDING_CLIP entry for a date is kept on repeated calls.
        if (!clipFinding.containsKey(date)) {
            clipFinding.put(date, new EventProgress(date, EventProgress.ProgressType.FINDING_CLIP));
        }
    }

    void clearClipFinding(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
    }

    void setDownloadPending(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        // The entry is created only once; repeated calls only repeat the removals from earlier
        // stages.
        if (!downloadPending.containsKey(date)) {
            downloadPending.put(date, new EventProgress(date, EventProgress.ProgressType.DOWNLOAD_PENDING));
        }
    }

    void setCameraDownload(Date date, int progress) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        // A repeated progress value is skipped so the same percentage is not put again; a new
        // value replaces the entry.
        if (cameraDownload.containsKey(date) && cameraDownload.get(date).getProgress() == progress) {
            return;
        }
        cameraDownload.put(date, new EventProgress(date, EventProgress.ProgressType.CAMERA_DOWNLOAD, progress));
    }

    /**
     * Removes the date from every processing map but none of the cloud maps.
     */
    void clearCameraDownload(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        cameraDownload.remove(date);
    }

    /**
     * Clears every processing stage and the other two upload states. cloudDownload is left
     * untouched.
     */
    void setCloudPendingWifi(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        cameraDownload.remove(date);
        cloudPending.remove(date);
        cloudUpload.remove(date);
        if (!cloudPendingWifi.containsKey(date)) {
            cloudPendingWifi.put(date, new EventProgress(date, EventProgress.ProgressType.CLOUD_PENDING_WIFI));
        }
    }

    /**
     * Mirrors setCloudPendingWifi but in the opposite direction: this removes cloudPendingWifi and
     * records cloudPending.
     */
    void setCloudPending(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        cameraDownload.remove(date);
        cloudPendingWifi.remove(date);
        cloudUpload.remove(date);
        if (!cloudPending.containsKey(date)) {
            cloudPending.put(date, new EventProgress(date, EventProgress.ProgressType.CLOUD_PENDING));
        }
    }

    /**
     * Removes the date from both pending-upload maps before recording progress; the same progress
     * value is not put twice.
     */
    void setCloudUpload(Date date, int progress) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        cameraDownload.remove(date);
        cloudPending.remove(date);
        cloudPendingWifi.remove(date);
        if (cloudUpload.containsKey(date) && cloudUpload.get(date).getProgress() == progress) {
            return;
        }
        cloudUpload.put(date, new EventProgress(date, EventProgress.ProgressType.CLOUD_UPLOAD, progress));
    }

    /**
     * Leaves cloudDownload untouched, unlike removeAllStates, which also drops it.
     */
    void clearAllStates(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        cameraDownload.remove(date);
        cloudPending.remove(date);
        cloudPendingWifi.remove(date);
        cloudUpload.remove(date);
    }

    void setCloudDownload(Date date, int progress) {
        // Touches only cloudDownload, so a download can be tracked while the date is in any other
        // stage.
        if (cloudDownload.containsKey(date) && cloudDownload.get(date).getProgress() == progress) {
            return;
        }
        cloudDownload.put(date, new EventProgress(date, EventProgress.ProgressType.CLOUD_DOWNLOAD, progress));
    }


    /**
     * The only method that removes a date from all ten maps, including cloudDownload.
     */
    void removeAllStates(Date date) {
        addressPending.remove(date);
        calcDelay.remove(date);
        cameraDelay.remove(date);
        clipFinding.remove(date);
        downloadPending.remove(date);
        cameraDownload.remove(date);
        cloudPending.remove(date);
        cloudPendingWifi.remove(date);
        cloudUpload.remove(date);
        cloudDownload.remove(date);
    }
}
