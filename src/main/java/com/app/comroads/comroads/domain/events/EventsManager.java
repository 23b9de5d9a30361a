/*
 * Coordinates events across three collaborators: the local event store (dao), an in-memory
 * per-event progress store keyed by start date, and a cloud uploader. Most setters first check the
 * start time against pendingTimes, then update in-memory progress at once and run any database
 * write on the disk executor, after which the event is re-read and pushed through cloudSync.
 * Several Flowable loaders query the current user's rows on the io scheduler and pass on only
 * non-empty lists. Deletion marks an event deleted, uploads it and removes it locally, emitting
 * EventUpdate steps along the way. fetchFromCloud pulls the server list and merges it with local
 * rows in both directions.
 */
package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.AppGlobals;
import com.app.comroads.comroads.VideoStorageManager;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.domain.events.model.EventData.EventDate;
import com.app.comroads.comroads.domain.events.model.EventData.EventGroup;
import com.app.comroads.comroads.domain.events.model.EventData.EventSample;
import com.app.comroads.comroads.domain.transfer.EventTransferManager;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.AppShutdown;
import com.app.comroads.comroads.utils.VideoThumbnails;
import com.app.comroads.comroads.utils.logging.FileLogger;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;
import timber.log.Timber;

public class EventsManager {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built manager to other
     * threads.
     */
    private static volatile EventsManager instance;

    /**
     * Local event table; every query made here passes the current user id.
     */
    private final EventDataSource dao;

    /**
     * In-memory progress per event, keyed by start date; loadStates and observeStates stream it,
     * and attachStates merges it into loaded events.
     */
    private final EventStateStore stateStore;

    /**
     * Pushes events to the server: createEvent for new ones, updateEvent after local changes, and
     * createAndRun with a callback for deletions.
     */
    private final EventUploader cloudSync;

    // Start times of events that are being deleted; further state changes for them are ignored.
    private final Set<Long> pendingTimes = new HashSet<>();

    private EventsManager(EventDataSource decorator, EventStateStore processingStore, EventUploader uploadStore){
        dao = decorator;
        this.stateStore = processingStore;
        cloudSync = uploadStore;
    }

    /**
     * Lazily builds the single manager from the database dao, state store and uploader singletons;
     * the second null check inside the lock stops two racing callers from both constructing one.
     */
    public static EventsManager getInstance() {
        if (instance == null) {
            synchronized (EventUploader.class) {
                if (instance == null) {
                    instance = new EventsManager(AppDatabase.getInstance().eventDao(), EventStateStore.getInstance(), EventUploader.getInstance());
                }
            }
        }
        return instance;
    }

    public void clearCache() {
        stateStore.clearStale();
    }

    /**
     * Each list the dao emits for the current user is decorated with whatever progress the state
     * store holds at that moment, so a progress change on its own does not cause a new emission
     * here.
     */
    public Flowable<List<Event>> loadEvents() {
        return dao.loadEvents(getUserId())
                .map(list -> attachStates(list))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private List<Event> attachStates(List list) {
        Map<java.util.Date, EventProgress> stateMap = stateStore.getAllEvents();
        for (int i = 0; i < list.size(); i++) {
            Event progress = (Event) list.get(i);

            // Lookup relies on Date equality, i.e. the same millisecond time; an event with no
            // stored state gets null progress, replacing any earlier value on that object.
            EventProgress eventProgress = stateMap.get(progress.getStartDate());
            progress.setProgress(eventProgress);
        }

        return list;
    }

    /**
     * Flattens each snapshot map from the state store into its values, so a snapshot holding three
     * states emits three EventProgress items, and the next snapshot emits all of its states again.
     */
    public Flowable<EventProgress> loadStates() {
        return stateStore.observeAll()
                .map(e -> e.values()).flatMapIterable(v -> toIterable(v));
    }

    public Flowable<EventProgress> observeStates() {
        return stateStore.observeActiveEvent().subscribeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    /**
     * distinctUntilChanged drops repeats, so a count of 4 followed by another 4 is logged and
     * emitted once; only a change, say to 5, passes through.
     */
    public Flowable<Integer> countEvents(final String ssid) {
        return dao.countEvents(ssid, getUserId())
                .distinctUntilChanged()
                .doOnNext((io.reactivex.functions.Consumer<Integer>) n -> logEventCount(ssid, n))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static void logEventCount(String ssid, Integer n) {
        Timber.d("EventsProcessing - SSID %s has %d events", ssid, n);
    }

    /**
     * Saves the event on the io scheduler, then in the flatMap reports analytics and asks
     * cloudSync to create it, emitting the same event object once; the log lines trace progress
     * only for sources containing TELEMATIC.
     */
    public Flowable<Event> processEvent(Event event) {
        if(event.getSource().contains("TELEMATIC")) {
            Timber.d("Telematic Event 0 %s", event.toString());
        }
        return Flowable.fromCallable(() -> saveEvent(event))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(p -> finishEvent(p));
    }

    private Event saveEvent(Event event) {
        if(event.getSource().contains("TELEMATIC")) {
            Timber.d("Telematic Event 1");
        }
        dao.saveEvent(event);
        if(event.getSource().contains("TELEMATIC")) {
            Timber.d("Telematic Event 2");
        }
        return event;
    }

    /**
     * Wraps recordEvent so the cloud create runs only after saveEvent has returned, on the thread
     * that emitted the saved event.
     */
    private org.reactivestreams.Publisher finishEvent(Event event) {
        return Flowable.fromCallable(() -> recordEvent(event));
    }

    private Event recordEvent(Event e){
        Analytics.getInstance().trackEventCreated(e.getSource(), e.getStartDate());
        cloudSync.createEvent(e);
        return e;
    }

    /**
     * Emits the current user's clip summaries only when the list is non-empty; an empty query
     * result produces no item at all.
     */
    public Flowable<List<EventSample>> loadEventsMissingAddress(){
        return dao.loadClipSummaries(getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter((io.reactivex.functions.Predicate<List<EventSample>>) EventsManager::hasMissingAddressEvents)
                .doOnNext((io.reactivex.functions.Consumer<List<EventSample>>) EventsManager::logMissingAddress);
    }

    private static boolean hasMissingAddressEvents(List l) {
        return !com.google.android.gms.common.util.CollectionUtils.isEmpty(l);
    }

    private static void logMissingAddress(List l) {
        Timber.d("EventsProcessing - got %d events missing address", l.size());
    }

    /**
     * Marks the event as finding an address right away, then syncs it off the caller thread;
     * ignored once a delete for this start time has begun.
     */
    public void queueSync(final Date startDate) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setFindingAddress(startDate);
            AppExecutors.getInstance().getDiskExecutor().execute(() -> syncEvent(startDate));
        }
    }

    /**
     * Attaches the current in-memory progress before the upload so the server copy carries it; if
     * no row is found, nothing is sent.
     */
    private void syncEvent(Date startDate) {
        Event event = dao.getEvent(startDate, getUserId());
        if(event != null){
            event.setProgress(stateStore.getAllEvents().get(startDate));
            cloudSync.updateEvent(event);
        }
    }

    /**
     * Clears the finding-address state at once and leaves the write to saveAddress on the disk
     * executor.
     */
    public void setAddress(Date startDate, String address) {
        if(!pendingTimes.contains(startDate.getTime())) {
            Timber.d("EventsProcessing - setting address for event with startDate %tY%tm%td_%tH%tM%tS",
                    startDate, startDate, startDate, startDate, startDate, startDate);
            stateStore.clearFindingAddress(startDate);
            AppExecutors.getInstance().getDiskExecutor().execute(() -> saveAddress(startDate, address));
        }
    }

    /**
     * The address is stored via setVideoName and also copied into the re-read event's trim file
     * name before the cloud update.
     */
    private void saveAddress(final Date startDate, final String address) {
        dao.setVideoName(startDate, address, getUserId());
        Event event = dao.getEvent(startDate, getUserId());
        if(event != null){
            event.setTrimFileName(address);
            cloudSync.updateEvent(event);
        }
    }

    /**
     * Same non-empty filter as the other loaders, applied to clip dates under videoPath; the log
     * lists each date as yyyyMMdd_HHmmss.
     */
    public Flowable<List<EventDate>> loadEventsMissingClips(String videoPath){
       return dao.loadClipsByCamera(videoPath, getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter((io.reactivex.functions.Predicate<List<EventDate>>) EventsManager::hasMissingClipEvents)
                .doOnNext((io.reactivex.functions.Consumer<List<EventDate>>) this::logMissingClips);
    }

    private static boolean hasMissingClipEvents(List l) {
        return !com.google.android.gms.common.util.CollectionUtils.isEmpty(l);
    }

    private void logMissingClips(List dates) {
        Timber.d("EventsProcessing - got events with dates %s missing clip descriptors", formatClipDates(dates));
    }

    /**
     * This and the setters that follow each forward one state-store call for the start date unless
     * it is in pendingTimes: here setCalcDelay, in markDescriptorsPending clearCalcDelay, in
     * setDownloadState setCameraDelay, in markDownloaded clearCameraDelay, in markDescriptorsReady
     * setClipFinding.
     */
    public void markDownloadPending(Date startDate) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setCalcDelay(startDate);
        }
    }

    public void markDescriptorsPending(Date startDate) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.clearCalcDelay(startDate);
        }
    }

    public void setDownloadState(Date startDate, int state) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setCameraDelay(startDate, state);
        }
    }

    public void markDownloaded(Date eventDate) {
        if(!pendingTimes.contains(eventDate.getTime())) {
            stateStore.clearCameraDelay(eventDate);
        }
    }

    public void markDescriptorsReady(Date eventDate) {
        if(!pendingTimes.contains(eventDate.getTime())) {
            stateStore.setClipFinding(eventDate);
        }
    }

    /**
     * Logs the start time field by field, records analytics and clears the clip-finding state on
     * the caller thread, then hands the list to saveDescriptors on the disk executor.
     */
    public void setDescriptors(final Date startDate, final List<ClipDescriptor> descriptors){
        if(!pendingTimes.contains(startDate.getTime())) {
            Timber.d("EventsProcessing - setting descriptors for event with startDate %tY%tm%td_%tH%tM%tS",
                    startDate, startDate, startDate, startDate, startDate, startDate);
            Analytics.getInstance().trackGetDescriptorsSuccess(startDate);
            stateStore.clearClipFinding(startDate);
            AppExecutors.getInstance().getDiskExecutor().execute(() -> saveDescriptors(descriptors, startDate));
        }
    }

    /**
     * Clips are saved before the event is re-read, so the copy sent to the cloud is read after
     * that write.
     */
    private void saveDescriptors(List descriptors, Date startDate) {
        dao.saveClips(descriptors);
        Event event = dao.getEvent(startDate, getUserId());
        cloudSync.updateEvent(event);
    }

    /**
     * Non-empty lists of event groups fetched for path and the current user; the log lists their
     * dates.
     */
    public Flowable<List<EventGroup>> loadEventsToDownload(String path) {
        return dao.fetchClips(path, getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter((io.reactivex.functions.Predicate<List<EventGroup>>) EventsManager::hasEventsToDownload)
                .doOnNext((io.reactivex.functions.Consumer<List<EventGroup>>) this::logDownloadDates);
    }

    private static boolean hasEventsToDownload(List l) {
        return !com.google.android.gms.common.util.CollectionUtils.isEmpty(l);
    }

    private void logDownloadDates(List g) {
        Timber.d("EventsProcessing - get events with dates %s to download", formatDownloadDates(g));
    }

    /**
     * Forwards to setDownloadPending; setDescriptorState below forwards to setCameraDownload and
     * setUploadState to setCloudDownload, all under the same pendingTimes guard.
     */
    public void markPendingDelete(Date startDate) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setDownloadPending(startDate);
        }
    }

    public void setDescriptorState(Date startDate,int state) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setCameraDownload(startDate, state);
        }
    }

    /**
     * The file name is written asynchronously while the camera-download state is cleared right
     * away on this thread, so observers can see the state gone before the row is updated.
     */
    public void setTrimFileName(final Date startDate, final String fileUriString) {
        if(!pendingTimes.contains(startDate.getTime())) {
            Timber.d("EventsProcessing - setting trim file name for event with startDate %tY%tm%td_%tH%tM%tS",
                    startDate, startDate, startDate, startDate, startDate, startDate);
            AppExecutors.getInstance().getDiskExecutor().execute(() -> saveTrimFileName(startDate, fileUriString));
            stateStore.clearCameraDownload(startDate);
        }
    }

    /**
     * markUploaded stores fileUriString on the row; the re-read event is then sent to the cloud.
     */
    private void saveTrimFileName(Date startDate, String fileUriString) {
        dao.markUploaded(startDate, fileUriString, getUserId());
        Event event = dao.getEvent(startDate, getUserId());
        cloudSync.updateEvent(event);
    }

    /**
     * Because loadEventsToUpload drops empty lists, this emits only counts of one or more; a count
     * of zero never appears.
     */
    public Flowable<Integer> countUploads() {
        return loadEventsToUpload()
                .map(u -> u.size())
                .doOnNext((io.reactivex.functions.Consumer<Integer>) t -> logUploadCount(t));
    }

    private static void logUploadCount(Integer t) {
        Timber.d("EventsProcessing - upload count: %d", t);
    }

    /**
     * Rows come from loadEventsByStatus, and only those whose recording file exists locally are
     * kept; if none remain, the whole emission is dropped.
     */
    public Flowable<List<Event>> loadEventsToUpload() {
        return dao.loadEventsByStatus( getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(e -> filterUploadable(e))
                .filter((io.reactivex.functions.Predicate<List<Event>>) EventsManager::hasEventsToUpload)
                .doOnNext((io.reactivex.functions.Consumer<List<Event>>) this::logUploadDates);
    }

    /**
     * Checks each download path with VideoThumbnails.movieExists; for example, three rows where
     * one file is missing yield a list of two.
     */
    private static List<Event> filterUploadable(List<Event> events) {
        List list = new ArrayList<>();
        for(int i = 0;i<events.size();i++) {
            Event event = events.get(i);
            if(VideoThumbnails.movieExists(event.getDownloadPath())) {
                list.add(event);
            }
        }
        return list;
    }

    private static boolean hasEventsToUpload(List l) {
        return !com.google.android.gms.common.util.CollectionUtils.isEmpty(l);
    }

    private void logUploadDates(List p) {
        Timber.d("EventsProcessing - sending dates %s events to cloud", formatEventDates(p));
    }

    /**
     * Moves the event to CLOUD_PENDING in memory, on the object and on the server, but only when
     * it is not already in that state, so repeated calls with the same object push once.
     */
    public void markCloudPending(Event event) {
        if(event != null && event.getStartDate() != null) {
            if(!pendingTimes.contains(event.getStartDate().getTime())) {
                EventProgress state = event.getProgress();
                if(state == null || !state.getProgressType().equals(EventProgress.ProgressType.CLOUD_PENDING)) {
                    event.setProgress(new EventProgress(event.getStartDate(), EventProgress.ProgressType.CLOUD_PENDING));
                    stateStore.setCloudPending(event.getStartDate());
                    cloudSync.updateEvent(event);
                }
            }
        }
    }

    /**
     * Same steps for CLOUD_PENDING_WIFI; switching back and forth between the two pending states
     * pushes each time, because the check compares only against the target type.
     */
    public void markCloudPendingWifi(Event event) {
        if(event != null && event.getStartDate() != null) {
            if(!pendingTimes.contains(event.getStartDate().getTime())) {
                EventProgress state = event.getProgress();
                if(state == null || !state.getProgressType().equals(EventProgress.ProgressType.CLOUD_PENDING_WIFI)) {
                    event.setProgress(new EventProgress(event.getStartDate(), EventProgress.ProgressType.CLOUD_PENDING_WIFI));
                    stateStore.setCloudPendingWifi(event.getStartDate());
                    cloudSync.updateEvent(event);
                }
            }
        }
    }

    /**
     * Unlike the pending variants, this does not push to the server; it sets CLOUD_UPLOAD on the
     * object and starts the store's upload progress at 0.
     */
    public void markCloudUpload(Event event) {
        if(event != null && event.getStartDate() != null) {
            if(!pendingTimes.contains(event.getStartDate().getTime())) {
                EventProgress state = event.getProgress();
                if(state == null
                        || !state.getProgressType().equals(EventProgress.ProgressType.CLOUD_UPLOAD)) {
                    event.setProgress(new EventProgress(event.getStartDate(), EventProgress.ProgressType.CLOUD_UPLOAD));
                    setCloudState(event.getStartDate(), 0);
                }
            }
        }
    }

    public void setCloudState(Date startDate,int state) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setCloudUpload(startDate, state);
        }
    }

    /**
     * Records success and drops every in-memory state for the event, then on the disk executor
     * marks the row cloud-complete and pushes the re-read event.
     */
    public void prepareCleanup(Date startDate){
        if(!pendingTimes.contains(startDate.getTime())) {
            Analytics.getInstance().trackUploadSuccess(startDate);
            stateStore.clearAllStates(startDate);
            AppExecutors.getInstance().getDiskExecutor().execute(() -> cleanupEvent(startDate));
        }
    }

    private void cleanupEvent(Date startDate) {
        dao.markCloudComplete(startDate, getUserId());
        Event event = dao.getEvent(startDate, getUserId());
        cloudSync.updateEvent(event);
    }

    public void setUploadState(Date startDate, int state) {
        if(!pendingTimes.contains(startDate.getTime())) {
            stateStore.setCloudDownload(startDate, state);
        }
    }

    /**
     * Applies a failure type off the caller thread; pendingTimes is checked when this is called,
     * not when the task runs.
     */
    public void setState(Date startDate, Event.EventFailureType state) {
        if(!pendingTimes.contains(startDate.getTime())) {
            AppExecutors.getInstance().getDiskExecutor().execute(() -> applyState(startDate, state));
        }
    }

    /**
     * Order: persist the failure type, push the re-read event, then drop in-memory states; only
     * the two NO_FILE failures also trigger log uploads.
     */
    private void applyState(Date startDate, Event.EventFailureType state) {
        dao.updateEventState(startDate, state, getUserId());
        Event event = dao.getEvent(startDate, getUserId());
        cloudSync.updateEvent(event);
        stateStore.removeAllStates(startDate);
        if(state.equals(Event.EventFailureType.DESCRIPTORS_NO_FILE)
                || state.equals(Event.EventFailureType.DOWNLOAD_NO_FILE)) {
            notifyLogListeners();
        }
    }

    /**
     * Walks Timber's planted trees and asks each FileLogger to schedule an upload; other tree
     * types are skipped, and if no FileLogger is planted nothing happens.
     */
    private void notifyLogListeners() {
        for(int i = 0;i<Timber.forest().size();i++) {
            if(Timber.forest().get(i) instanceof FileLogger) {
                FileLogger fileLogger = (FileLogger) Timber.forest().get(i);
                fileLogger.scheduleUpload();
            }
        }
    }

    /**
     * Hands the sharing flag to applyAvailability on the disk executor unless a delete has begun
     * for this start time.
     */
    public void setAvailable(final Date startDate, final boolean available) {
        if(!pendingTimes.contains(startDate.getTime())) {
            AppExecutors.getInstance().getDiskExecutor().execute(() ->
                    applyAvailability(available, startDate));
        }
    }

    /**
     * true calls setCommunitySharing and false calls clearCommunitySharing. Either way the stored event is
     * then re-read and sent to the cloud.
     */
    private void applyAvailability(boolean available, Date startDate) {
        if(available){
            dao.setCommunitySharing(startDate, getUserId());
        } else {
            dao.clearCommunitySharing(startDate, getUserId());
        }
        Event event = dao.getEvent(startDate, getUserId());
        cloudSync.updateEvent(event);
    }

    /**
     * Emits the current user's event dates only when there is at least one; the log counts them.
     */
    public Flowable<List<java.util.Date>> loadDeletedDates() {
        return dao.loadEventDates(getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter((io.reactivex.functions.Predicate<List<Date>>) EventsManager::hasDeletedDates)
                .doOnNext((io.reactivex.functions.Consumer<List<Date>>) EventsManager::logDeletedDates);
    }

    private static boolean hasDeletedDates(List l) {
        return !com.google.android.gms.common.util.CollectionUtils.isEmpty(l);
    }

    private static void logDeletedDates(List l) {
        Timber.d("EventsProcessing - got %d events to delete", l.size());
    }

    /**
     * Each subscription runs the deletion again for the date, because Flowable.create is cold;
     * LATEST keeps only the newest EventUpdate when the subscriber lags.
     */
    public Flowable<EventUpdate> deleteEvent(final java.util.Date date){
        return Flowable.create((FlowableEmitter<EventUpdate> emitter) -> emitDeleteEvent(date, emitter), io.reactivex.BackpressureStrategy.LATEST);
    }

    private void emitDeleteEvent(Date date, FlowableEmitter<EventUpdate> emitter) {
        deleteEventRecord(date, emitter);
    }

    /**
     * Deletes every date in order on the subscribing thread through one emitter, so updates for
     * different dates interleave in a single stream.
     */
    public Flowable<EventUpdate> deleteEvents(final Iterable<Date> dates){
        return Flowable.create((FlowableEmitter<EventUpdate> emitter) -> emitDeleteEvents(dates, emitter), io.reactivex.BackpressureStrategy.LATEST);
    }

    private void emitDeleteEvents(Iterable<Date> dates, FlowableEmitter<EventUpdate> emitter) {
        for (Date date : dates) {
            deleteEventRecord(date, emitter);
        }
    }

    /**
     * The in-memory states, pendingTimes entry and camera abort happen even when no row exists;
     * marking, emitting and uploading happen only for a stored event.
     */
    private void deleteEventRecord(Date date, FlowableEmitter<EventUpdate> emitter) {
        stateStore.removeAllStates(date);

        // Added before the abort and row update, so state setters triggered during the rest of
        // this deletion are already ignored.
        pendingTimes.add(date.getTime());


        CameraServiceConnection.getInstance().abortDownload(date);

        Event event = dao.getEvent(date, getUserId());
        if(event != null){
            Analytics.getInstance().matchesEvent(event);
            int userId = getUserId();
            // Picks the deleted variant from the stored failure type: DESCRIPTORS_NO_FILE becomes
            // DELETED_DESCRIPTORS_NO_FILE, DOWNLOAD_NO_FILE becomes DELETED_DOWNLOAD_NO_FILE, and
            // anything else, including null, becomes DELETED; row and object are set alike so the
            // uploaded copy carries it.
            Event.EventFailureType failureType = dao.getEventState(date, userId);
            if(failureType != null && failureType.equals(Event.EventFailureType.DESCRIPTORS_NO_FILE)) {
                dao.updateEventState(date, Event.EventFailureType.DELETED_DESCRIPTORS_NO_FILE, userId);
                event.setFailureType(Event.EventFailureType.DELETED_DESCRIPTORS_NO_FILE);
            } else if(failureType != null && failureType.equals(Event.EventFailureType.DOWNLOAD_NO_FILE)) {
                dao.updateEventState(date, Event.EventFailureType.DELETED_DOWNLOAD_NO_FILE, userId);
                event.setFailureType(Event.EventFailureType.DELETED_DOWNLOAD_NO_FILE);
            } else {
                dao.updateEventState(date, Event.EventFailureType.DELETED, userId);
                event.setFailureType(Event.EventFailureType.DELETED);
            }

            // First step after the row is marked; each onNext in the deletion is skipped once the
            // subscriber has cancelled.
            if(!emitter.isCancelled()) {
                emitter.onNext(EventUpdate.withDate(date));
            }

            // The remaining steps run in emitDeleteResult, handed to cloudSync.createAndRun as the
            // callback for the marked event.
            cloudSync.createAndRun(event, () -> emitDeleteResult(emitter, date));
        }
    }

    /**
     * Emits withDescriptors, schedules the local removal on the disk executor, then emits
     * withCloudSync; the removal is scheduled even if the subscriber has cancelled.
     */
    private void emitDeleteResult(FlowableEmitter<EventUpdate> emitter, Date date) {
        if(!emitter.isCancelled()) {
            emitter.onNext(EventUpdate.withDescriptors(date));
        }
        deleteEventAsync(date);
        if(!emitter.isCancelled()) {
            emitter.onNext(EventUpdate.withCloudSync(date));
        }
    }

    /**
     * True once deleteEventRecord has run for this exact millisecond time; entries are only ever
     * added, so it stays true for the manager's lifetime.
     */
    public boolean isProcessed(long timeInMillis) {
        return pendingTimes.contains(timeInMillis);
    }

    public Flowable<Event> loadEvent(java.util.Date date) {
        return dao.observeEvent(date, getUserId());
    }

    public void reportEventAsync(Date date) {
        AppExecutors.getInstance().getDiskExecutor().execute(() -> reportEvent(date));
    }

    /**
     * Reads the stored event and starts a transfer download of its download path, on the disk
     * executor via reportEventAsync.
     */
    private void reportEvent(Date date) {
        Event event = dao.getEvent(date, getUserId());
        EventTransferManager.getInstance().startDownload(date, event.getDownloadPath());
    }

    /**
     * No pendingTimes check here, so titles are saved even for events whose deletion has begun.
     */
    public void setEventTitle(Date startDate, String title){
        AppExecutors.getInstance().getDiskExecutor().execute(() -> saveEventTitle(startDate, title));
    }

    /**
     * Writes the title to the row, then sends it through cloudSync.logEvent instead of a full
     * event update.
     */
    private void saveEventTitle(Date startDate, String title) {
        dao.setTitle(startDate, getUserId(), title);
        cloudSync.logEvent(startDate, title);
    }

    /**
     * Builds a brace-wrapped, comma-separated list of dates as yyyyMMdd_HHmmss in the default time
     * zone; two entries give {first, second} and an empty list gives {}. A new formatter each call
     * keeps SimpleDateFormat out of shared use.
     */
    private String formatClipDates(List dates) {
        StringBuilder sb = new StringBuilder("{");
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        for (int i = 0; i < dates.size(); i++) {
            Object eventDate = dates.get(i);
            sb.append(format.format(((EventDate) eventDate).getDate()));
            if (i < dates.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Same layout as formatClipDates, reading each EventGroup's date.
     */
    private String formatDownloadDates(List dates) {
        StringBuilder sb = new StringBuilder("{");
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        for (int i = 0; i < dates.size(); i++) {
            Object eventGroup = dates.get(i);
            sb.append(format.format(((EventGroup) eventGroup).getDate()));
            if (i < dates.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Same layout again, using each Event's start date.
     */
    private String formatEventDates(List events) {
        StringBuilder sb = new StringBuilder("{");
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        for (int i = 0; i < events.size(); i++) {
            sb.append(format.format(((Event) events.get(i)).getStartDate()));
            if (i < events.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    public void fetchFromCloud() {
        fetchFromCloud(0);
    }

    // Retries a failed fetch at most three times in total.
    private void fetchFromCloud(final int failedAttempts) {
        cloudSync.flush();
        retrofit2.Call<List<Event>> call = cloudSync.fetchEvents();
        // A null call makes the app force a re-login instead of fetching.
        if(call == null) {
            AppShutdown.forceReLogin();
            return;
        }
        call.enqueue(new retrofit2.Callback<List<Event>>() {
            int retries = failedAttempts;
            @Override
            public void onResponse(retrofit2.Call<List<Event>> call, Response<List<Event>> response) {
                // A non-successful response is neither merged nor retried; only failures reported
                // through onFailure lead to another attempt.
                if(response.isSuccessful()) {
                    onEventsReceived(response.body());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<Event>> call, Throwable t) {
                // Counter trace: failures with retries at 0, 1 and 2 each start a new fetch with
                // the incremented count, and the fetch started with 3 stops at its failure, so at
                // most four requests are made.
                if(retries++ < 3) {
                    fetchFromCloud(retries);
                }
            }
        });
    }

    /**
     * Package-visible entry for a fetched list; the merge runs on the disk executor, not on the
     * Retrofit callback thread.
     */
    void onEventsReceived(List<Event> events) {
        Timber.d("Got Response");
        AppExecutors.getInstance().getDiskExecutor().execute(() -> mergeEvents(events));
    }

    /**
     * Two passes: first pair each local event with a remote one of the same start date and collect
     * locals that are unmatched or differ; then resolve each collected event against the full
     * remote list. Example: local A, B and remote B', C; if B differs from B', A and B are
     * collected, B is updated on the server, A is created there or removed locally if deleted, and
     * unclaimed C is saved locally.
     */
    private void mergeEvents(List<Event> remoteEvents) {
        List<Event> mergeListRemote = new ArrayList<>(remoteEvents);
        List<Event> localList = dao.loadEventsSync(getUserId());

        // Local events that are absent from the server or differ from the server copy
        List missingList = new ArrayList();
        for(int i = 0;i<localList.size();i++){
            Event local = localList.get(i);
            Event match = null;
            // Scans from the end and removes the match, so each remote event pairs with at most
            // one local event, and whatever stays in mergeListRemote has no local counterpart.
            for (int x = mergeListRemote.size() - 1; x >= 0; x--){
                if (mergeListRemote.get(x).getStartDate().equals(local.getStartDate())){
                    match = mergeListRemote.remove(x);
                    break;
                }
            }
            if (match == null){
                missingList.add(local);
            } else {
                if (!local.matchesEvent(match)){
                    missingList.add(local);
                }
            }
        }
        Timber.d("Merge list complete");
        // Iterates backwards, so removing index i at the end of each pass leaves the entries still
        // to visit in place; the lookup uses remoteEvents, the full list, because matched entries
        // were taken out of mergeListRemote.
        for(int i = missingList.size()-1;i>=0;i--) {
            Event event = (Event) missingList.get(i);
            boolean matchFound = false;
            for(int x = 0;x<remoteEvents.size();x++) {
                Event remoteEvent = remoteEvents.get(x);
                if(remoteEvent.getStartDate().equals(event.getStartDate())) {
                    matchFound = true;
                    // On the server and deleted locally: push the deletion, then remove the local
                    // row in the callback; otherwise the local copy is sent as an update.
                    if(event.getFailureType() != null && (event.getFailureType().equals(Event.EventFailureType.DELETED)
                            || event.getFailureType().equals(Event.EventFailureType.DELETED_DESCRIPTORS_NO_FILE)
                            || event.getFailureType().equals(Event.EventFailureType.DELETED_DOWNLOAD_NO_FILE)))
                    {
                        cloudSync.createAndRun(event, () -> {
                            purgeEvent(event);
                        });
                    } else {
                        cloudSync.updateEvent(event);
                    }
                    break;
                }
            }

            // Not on the server: a locally deleted event is just removed here, and anything else
            // is created remotely.
            if(!matchFound) {
                if(event.getFailureType() != null && (event.getFailureType().equals(Event.EventFailureType.DELETED)
                        || event.getFailureType().equals(Event.EventFailureType.DELETED_DESCRIPTORS_NO_FILE)
                        || event.getFailureType().equals(Event.EventFailureType.DELETED_DOWNLOAD_NO_FILE))) {
                    deleteEventAsync(event.getStartDate());
                } else {
                    cloudSync.createEvent(event);
                }
            }

            missingList.remove(i);
        }

        // Remote events with no local counterpart are stored locally
        Event[] remotes = new Event[mergeListRemote.size()];
        mergeListRemote.toArray(remotes);

        dao.saveEvents(remotes);
        Timber.d("merge actions complete");
    }

    private void purgeEvent(Event event) {
        deleteEventAsync(event.getStartDate());
    }

    private void deleteEventAsync(Date startDate) {
        AppExecutors.getInstance().getDiskExecutor().execute(() -> removeEvent(startDate));
    }

    /**
     * The row is deleted even when no stored event is found. Cancelling the upload and
     * deleting the recording happen only for a found event.
     */
    private void removeEvent(Date startDate) {
        Event event = dao.getEvent(startDate, getUserId());
        if(event != null){
            EventTransferManager.getInstance().cancelUpload(event);
            // Creates the global storage manager if none is set yet, so the recording can be
            // deleted.
            if(AppGlobals.storage == null){
                AppGlobals.storage = new VideoStorageManager();
            }
            AppGlobals.storage.deleteRecording(event.getDownloadPath());
        }

        dao.deleteEventRow(startDate, getUserId());
    }

    /**
     * Read on every call, so queries follow whichever user id preferences hold at that moment.
     */
    private int getUserId() {
        return AppPreferences.getInstance().getUserId();
    }

    /**
     * Hands the map's values to flatMapIterable, which needs an Iterable; the same collection
     * object is returned.
     */
    private static Iterable toIterable(Collection collection) {
        return collection;
    }

    /**
     * Progress of a deletion for one date; each later factory sets one more flag, so the newest
     * item shows how far the delete has got.
     */
    public static final class EventUpdate {

        private final Date date;
        private final boolean hasDescriptors;
        private final boolean hasDownload;
        private final boolean hasCloud;

        /**
         * withDate sets only hasDescriptors, withDescriptors adds hasDownload, and withCloudSync
         * sets all three; deleteEventRecord and emitDeleteResult emit them in that order.
         */
        public static EventUpdate withDate(Date date) {
            return new EventUpdate(date, true, false, false);
        }

        public static EventUpdate withDescriptors(Date date) {
            return new EventUpdate(date, true, true, false);
        }

        public static EventUpdate withCloudSync(Date date) {
            return new EventUpdate(date, true, true, true);
        }

        private EventUpdate(Date date, boolean hasDescriptors, boolean hasDownload, boolean hasCloud) {
            this.date = date;
            this.hasDescriptors = hasDescriptors;
            this.hasDownload = hasDownload;
            this.hasCloud = hasCloud;
        }
    }
}
