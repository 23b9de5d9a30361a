/*
 * Runs background processing of stored events through four reactive flows, which the singleton's
 * constructor starts once: resolving addresses for events without one, fetching clip descriptors
 * from the camera, downloading clips, and deleting events marked as deleted. The descriptor and
 * download flows rerun whenever the shared events processor emits a trigger: they re-read the
 * camera's current SSID, then load the matching pending events from the store. Results are written
 * back to the store, with camera result codes mapped to failure states. All four subscriptions
 * share one CompositeDisposable, so dispose stops every flow together.
 */
package com.app.comroads.comroads.domain.events;

import android.util.Pair;

import com.app.comroads.comroads.camera.connection.CameraFlowManager;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AddressResolver;
import com.app.comroads.comroads.domain.events.model.EventData;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.rx.RxRetry;

import io.reactivex.Flowable;
import org.reactivestreams.Publisher;
import timber.log.Timber;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventManager {
    private static volatile EventManager instance;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private io.reactivex.processors.PublishProcessor<Object> events = io.reactivex.processors.PublishProcessor.create();

    private EventsManager eventStore;
    private CameraServiceConnection cameraClient;

    private Pair<Date, CameraFlowManager.Result<List<ClipDescriptor>>> clipDescriptorsCache = Pair.create(new Date(0), CameraFlowManager.Result.ofCode(102));
    private Pair<Date, CameraFlowManager.Result<String>> trimFileNameCache = Pair.create(new Date(0), CameraFlowManager.Result.ofCode(102));

    private EventManager(EventsManager eventStore, CameraServiceConnection cameraClient) {
        this.eventStore = eventStore;
        this.cameraClient = cameraClient;
        subscribe();
    }

    /**
     * Double-checked creation: the volatile field lets callers skip the lock once it is set, and
     * the second null check inside the block stops two racing callers from each building a
     * manager, which would each start their own flows.
     */
    public static EventManager getInstance(){
        if(instance == null){
            synchronized (EventUploader.class){
                if(instance == null){
                    instance = new EventManager(EventsManager.getInstance(), CameraServiceConnection.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Disposing the composite cancels all four flows; restart afterwards only pushes a trigger and
     * does not recreate them.
     */
    public void dispose(){
        disposables.dispose();
    }

    public void restart(){
        Timber.d("Restarting");
        // offer on a PublishProcessor returns false and drops the value when any subscriber lacks
        // outstanding demand, rather than signalling an error.
        events.offer(lock);
    }

    // Value pushed into the trigger stream to (re)start processing
    private final Object lock = new Object();

    /**
     * lock is initialised before the constructor body runs, even though it is declared later, so
     * the push below never sends null. The two flows reading events also start with the trigger
     * whenever they subscribe, so they run even if this push arrives before their subscription.
     */
    private void subscribe(){
        disposables.addAll(addressLookupFlow(),
                observeMissingDescriptors(),
                observeDownloads(),
                observeDeletedEvents());
        events.offer(lock);
    }

    private io.reactivex.disposables.Disposable addressLookupFlow() {
        // Each loaded list is flattened, and concatMap resolves one event at a time in order, so a
        // slow lookup with retries holds back the events after it.
        return eventStore.loadEventsMissingAddress()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapIterable(EventManager::asAddressIterable)
                .doOnNext(EventManager::logAddressLookup)
                .concatMap(EventManager::fetchAddress)
                .subscribe(this::storeAddress);
    }

    private static void logAddressLookup(EventData.EventSample event) {
        Timber.d("EventsProcessing - finding address for event with startDate %tY%tm%td_%tH%tM%tS", event.getDate(), event.getDate(), event.getDate(), event.getDate(), event.getDate(), event.getDate());
    }

    private static Publisher<? extends Pair> fetchAddress(EventData.EventSample event) {
        // combineLatest pairs the event with each address value: startWith first gives (event,
        // ""), then the resolved address follows. IOExceptions are retried with the builder's
        // settings (5 retries, backoff from 5 to 30 seconds by factor 1.5), and any error that
        // ends the chain becomes Not Available, so storeAddress receives two pairs per event.
        return Flowable.combineLatest(
                Flowable.just(event),
                Flowable.fromCallable(() -> requestAddress(event)).retryWhen(RxRetry.forExceptions(new Class[]{IOException.class}).doOnRetry(EventManager::logAddressRetry).maxRetries(5).exponentialBackoff(5L, 30L, TimeUnit.SECONDS, 1.5).build()).startWith("").onErrorReturnItem("Not Available"),
                Pair::create
        );
    }

    private static String requestAddress(EventData.EventSample t) throws IOException {
        return AddressResolver.getAddress(t.getLatitude(), t.getLongitude());
    }

    private static void logAddressRetry(RxRetry.RetryError error) {
        Timber.d(error.getError(), "EventsProcessing - error %s", error.getError().toString());
    }

    private void storeAddress(Pair address) {
        // The leading empty placeholder queues the event for sync; a later non-empty value,
        // including Not Available, is saved as the address.
        if(((String) address.second).isEmpty()){
            eventStore.queueSync( ((EventData.EventSample) address.first)
                    .getDate());
        } else {
            eventStore.setAddress( ((EventData.EventSample) address.first)
                            .getDate(),
                    (String) address.second);
        }
    }

    private io.reactivex.disposables.Disposable observeDeletedEvents() {
        // switchMap keeps only the latest date's deletion subscribed; a deletion still running
        // when the next date arrives is cancelled.
        return eventStore.loadDeletedDates()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapIterable(EventManager::asDeleteIterable)
                .doOnNext(EventManager::logDeleteEvent)
                .switchMap(this::deleteEvent)
                .subscribe();
    }

    private static void logDeleteEvent(Date date) {
        Timber.d("EventsProcessing - delete event with startDate %tY%tm%td_%tH%tM%tS", date, date, date, date, date, date);
    }

    private Publisher deleteEvent(Date date) {
        return eventStore.deleteEvent(date);
    }

    private io.reactivex.disposables.Disposable observeMissingDescriptors() {
        // flatMap requests descriptors for several events at once. An error anywhere in the chain
        // resubscribes the whole flow after a growing delay (5 to 600 seconds, factor 1.1 in the
        // builder), which begins again from the startWith trigger and reloads pending events.
        return observeEventsMissingDescriptors()
                .doOnNext(EventManager::logMissingDescriptors)
                .flatMap(this::requestDescriptors)
                .retryWhen(RxRetry.forAnyError(EventManager::logDescriptorsRetry).exponentialBackoff(5L, 600L, TimeUnit.SECONDS, 1.1).build())
                .subscribe(this::storeDescriptors);
    }

    private static void logMissingDescriptors(EventData.EventDate t) {
        Timber.d("EventsProcessing - event with startDate %tY%tm%td_%tH%tM%tS missing descriptors going to camera get descriptors",
                t.getDate(), t.getDate(), t.getDate(), t.getDate(), t.getDate(), t.getDate());
    }

    private Publisher<? extends Pair> requestDescriptors(EventData.EventDate t) {
        return cameraClient.getDescriptors( t.getDate());
    }

    private static void logDescriptorsRetry(RxRetry.RetryError error) {
        Timber.d(error.getError(), "EventsProcessing - get descriptors error retry %s", error.getError().toString());
    }

    private void storeDescriptors(Pair descriptors){
        Date date = (Date) descriptors.first;
        List<ClipDescriptor> descriptorList = ((CameraFlowManager.Result<List<ClipDescriptor>>) descriptors.second).getValue();
        Integer code = ((CameraFlowManager.Result<List<ClipDescriptor>>) descriptors.second).getCode();

        // A non-empty list is stored, and a null list with code 312 marks the event failed; an
        // empty list or any other code leaves the store unchanged for this date.
        if(descriptorList != null && descriptorList.size() > 0){
            Timber.d("EventsProcessing - Get descriptors for event with startDate %tY%tm%td_%tH%tM%tS result: got %d descriptors", date, date, date, date, date, date, descriptorList.size());
            eventStore.setDescriptors(date, descriptorList);
        } else if(descriptorList == null && code != null && code == 312){
            // 312: the camera reported no file for this event
            Timber.d("EventsProcessing - Get descriptors for event with startDate %tY%tm%td_%tH%tM%tS result: got no file error", date, date, date, date, date, date);
            Analytics.getInstance().trackGetDescriptorsFailure(date);
            eventStore.setState(date, Event.EventFailureType.DESCRIPTORS_NO_FILE);
        }
    }

    private Flowable<EventData.EventDate> observeEventsMissingDescriptors(){
        // startWith(lock) makes every subscription, including each one made by a retry, begin with
        // a trigger.
        return events
                .startWith(lock)
                .doOnNext(EventManager::logDescriptorsTrigger)
                .switchMap(this::checkSsid)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .switchMap(this::downloadMissingDescriptors);
    }

    private static void logDescriptorsTrigger(Object o) {
        Timber.d("Trigger");
    }

    private Publisher<String> checkSsid(Object o) {
        return cameraClient.getCurrentSsid().doOnNext(EventManager::logSsid).distinctUntilChanged();
    }

    private static void logSsid(String ssid) {
        Timber.d("Connected Ssid: %s", ssid);
    }

    private Publisher<EventData.EventDate> downloadMissingDescriptors(String ssid) {
        // distinct drops dates already emitted within the current SSID stream, so an event that
        // reappears in a later list is not requested twice until a new SSID or trigger starts a
        // fresh stream.
        return eventStore.loadEventsMissingClips(ssid)
                .doOnNext(EventManager::logMissingDescriptorCount)
                .flatMapIterable(EventManager::asDescriptorIterable)
                .distinct();
    }

    private static void logMissingDescriptorCount(List<EventData.EventDate> list) {
        Timber.d("Got %d events missing descriptors", list.size());
    }

    private io.reactivex.disposables.Disposable observeDownloads() {
        // Uses the same trigger, SSID and retry pattern as the descriptor flow; here each selected
        // group is marked, downloaded, and the camera's result is stored.
        return observeEventsToDownload()
                .doOnNext(EventManager::logDownloadSelection)
                .flatMap(this::prepareDownload)
                .flatMap(this::downloadClip)
                .retryWhen(RxRetry.forAnyError(EventManager::logDownloadRetry).exponentialBackoff(5L, 600L, TimeUnit.SECONDS, 1.1).build())
                .subscribe(this::storeDownload);
    }

    private static void logDownloadSelection(EventData.EventGroup t) {
        Timber.d("EventsProcessing - Selected event with startDate %tY%tm%td_%tH%tM%tS to camera queue to download", t.getDate(), t.getDate(), t.getDate(), t.getDate(), t.getDate(), t.getDate());
    }

    private Publisher<EventData.EventGroup> prepareDownload(EventData.EventGroup t) {
        // fromCallable runs markPendingDelete when flatMap subscribes, so the store is marked
        // before the download for that group is requested.
        return Flowable.fromCallable(() -> markPendingDelete(t));
    }

    private EventData.EventGroup markPendingDelete(EventData.EventGroup group) {
        eventStore.markPendingDelete(group.getDate());
        return group;
    }

    private Publisher<? extends Pair> downloadClip(EventData.EventGroup group) {
        return cameraClient.download( group.getDate(), group.getEvents());
    }

    private static void logDownloadRetry(RxRetry.RetryError error) {
        Timber.d(error.getError(), "EventsProcessing - download error retry %s", error.getError().toString());
    }

    private void storeDownload(Pair download) {
        Date date = (Date) download.first;
        String trimFileName = ((CameraFlowManager.Result<String>) download.second).getValue();
        Integer code = ((CameraFlowManager.Result<String>) download.second).getCode();

        // A non-empty file name is stored and takes priority over any code; codes other than 305
        // and 304 write nothing.
        if(trimFileName != null && trimFileName.length() > 0){
            eventStore.setTrimFileName( date, trimFileName);
        } else if( code != null && code == 305){
            // 305: no file was downloaded from the camera
            Analytics.getInstance().trackDownloadFailure(date);
            eventStore.setState(date, Event.EventFailureType.DOWNLOAD_NO_FILE);
        } else if( code != null && code == 304){
            // 304: descriptors are cleared so they get requested again
            eventStore.setDescriptors(date, Collections.emptyList());
        }
    }

    private Flowable<EventData.EventGroup> observeEventsToDownload(){
        return events
                .startWith(lock)
                .doOnNext(EventManager::logDownloadTrigger)
                .switchMap(this::checkCameraConnection)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .switchMap(this::downloadEventsMissingTrimFile);
    }

    private static void logDownloadTrigger(Object o) {
        Timber.d("Trigger");
    }

    /**
     * Same as checkSsid, without the SSID logging.
     */
    private Publisher<String> checkCameraConnection(Object o) { return cameraClient.getCurrentSsid().distinctUntilChanged(); }

    private Publisher<EventData.EventGroup> downloadEventsMissingTrimFile(String ssid) {
        // distinct stops a group from being queued again for as long as the same SSID stream
        // lasts.
        return eventStore.loadEventsToDownload(ssid)
                .doOnNext(EventManager::logMissingTrimFileCount)
                .flatMapIterable(EventManager::asTrimIterable)
                .distinct();
    }

    private static void logMissingTrimFileCount(List<EventData.EventGroup> list) {
        Timber.d("Got %d events missing trim file name", list.size());
    }

    // Adapters used to flatten a loaded list into single emissions
    private static Iterable<EventData.EventGroup> asTrimIterable(List<? extends EventData.EventGroup> list){ return (Iterable<EventData.EventGroup>) list; }
    private static Iterable<EventData.EventDate> asDescriptorIterable(List<? extends EventData.EventDate> list){ return (Iterable<EventData.EventDate>) list; }
    private static Iterable<Date> asDeleteIterable(List<Date> list){ return (Iterable<Date>)list; }
    private static Iterable<EventData.EventSample> asAddressIterable(List<? extends EventData.EventSample> list){ return (Iterable<EventData.EventSample>)list; }

    public static final class CameraProcessRetryError extends Exception {}
}
