/*
 * Coordinates event video transfers to and from S3 through one lazily created TransferUtility.
 * Uploads are driven by a reactive queue. Each count of pending uploads is combined with the
 * wifi-only preference and wifi connectivity, which decides whether paused uploads resume and each
 * loaded event is uploaded, or whether running uploads pause. Downloads start on request and end
 * through DownloadListener calling finishDownload. Two sets of start-date millis stop an event
 * from being uploaded or downloaded twice at once, and only synchronized methods touch them.
 * cancelAllUploads tears the queue down and start rebuilds it.
 */
package com.app.comroads.comroads.domain.transfer;

import android.os.Environment;
import android.util.Pair;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.utils.AwsClients;
import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class EventTransferManager implements EventUploadListener.EventUploadCallback {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile EventTransferManager instance;
    /**
     * 30 seconds converted to 30000 ms; the delay before a failed upload is tried again.
     */
    private static final long THIRTY_SECONDS_MS = TimeUnit.MILLISECONDS.convert(30L, TimeUnit.SECONDS);
    private AppPreferences preferences;
    private EventsManager eventRepository;
    /**
     * Created on the first upload or download and kept after that; the pause, resume and cancel
     * helpers do nothing while it is null.
     */
    private TransferUtility transferUtility;
    private WifiMonitor wifiMonitor;
    /**
     * Start-date millis of uploads in flight. An entry makes uploadEvent return early until it is
     * removed on completion, failure, a missing file or cancelAllUploads.
     */
    private Set<Long> startedUploads = new HashSet<>();
    /**
     * Start-date millis of running downloads. An entry is removed by finishDownload or
     * cancelAllUploads.
     */
    private Set<Long> startedDownloads = new HashSet<>();
    /**
     * Holds the queue subscription and every retry timer, so clearing it stops both.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Kept on its own so start can check whether the pipeline has been disposed.
     */
    private io.reactivex.disposables.Disposable queue;

    private EventTransferManager(EventsManager eventRepository, WifiMonitor wifiMonitor, AppPreferences preferences) {
        this.eventRepository = eventRepository;
        this.wifiMonitor = wifiMonitor;
        this.preferences = preferences;

        // The queue starts running as soon as the singleton is created.
        subscribeToQueue();
    }

    private void subscribeToQueue() {
        // switchMap drops the previous inner stream on each new value, so a new upload count or a
        // new wifi decision replaces the old event stream instead of adding a second one.
        queue = eventRepository.countUploads()
                        .doOnNext(EventTransferManager::logUploadCount)
                        .switchMap(this::uploadIfQueued)
                        .switchMap(this::pairWithWifiState)
                        .subscribe(this::handleUploadState);
        disposables.add(queue);

    }

    /**
     * Builds the queue pipeline again after cancelAllUploads; does nothing while it runs.
     */
    public synchronized void start() {
        if (queue.isDisposed()) {
            subscribeToQueue();
        }
    }

    public static EventTransferManager getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads from each creating one.
        if (instance == null) {
            synchronized (EventTransferManager.class) {
                if (instance == null) {
                    instance = new EventTransferManager(
                            EventsManager.getInstance(),
                            WifiMonitor.getInstance(),
                            AppPreferences.getInstance());
                }
            }
        }
        return instance;
    }

    private static void logUploadCount(Integer count) {
        Timber.d("Upload count is: %d", count);
    }

    private org.reactivestreams.Publisher<Boolean> uploadIfQueued(Integer count) {
        // Example: a count of 0 gives a single false, which leads to pausing; a count of 3 hands
        // the decision to the wifi rules.
        if (count > 0) {
            return waitForWifi();
        } else {
            return io.reactivex.Flowable.just(false);
        }
    }

    private org.reactivestreams.Publisher<? extends Pair> pairWithWifiState(Boolean uploadsQueued) {
        // combineLatest emits only after both sources have produced a value. If no events are
        // loaded, nothing reaches handleUploadState, not even a pause. Each loaded event is paired
        // with the one flag.
        return io.reactivex.Flowable.combineLatest(
                eventsToUpload(),
                io.reactivex.Flowable.just(uploadsQueued),
                Pair::create
        );
    }

    private void handleUploadState(Pair pair) {
        // Paused transfers are resumed before the new event starts. Repeated pairs for the same
        // event start no second upload, because uploadEvent checks startedUploads.
        if ((boolean) pair.second) {
            resumeUploads();
            uploadEvent((Event) pair.first);
        } else {
            pauseUploads();
        }
    }

    // Emits whether uploading is allowed; re-evaluated whenever the wifi-only setting changes.
    private io.reactivex.Flowable<Boolean> waitForWifi() {
        // switchMap means each change to the preference replaces the earlier connectivity stream.
        return preferences.observeWifiUploading()
                .doOnNext(EventTransferManager::logWifiRequired)
                .switchMap(this::ensureSession);
    }

    private static void logWifiRequired(Boolean wifiRequired) {
        Timber.d("Wifi %s required for uploading",
                wifiRequired ? "is" : "is not"
        );
    }

    private org.reactivestreams.Publisher<Boolean> ensureSession(Boolean wifiRequired) {
        // In wifi-only mode the result follows connectivity and emits true or false as it changes;
        // otherwise the single value is true.
        if (wifiRequired) {
            return wifiMonitor.observeConnected();
        } else {
            return io.reactivex.Flowable.just(true);
        }
    }

    private io.reactivex.Flowable<Event> eventsToUpload() {
        // Loading runs on the io scheduler, and each loaded list is flattened into single events.
        return eventRepository.loadEventsToUpload()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapIterable(EventTransferManager::toIterable);
    }

    //////////////
    // UPLOADING:

    private void pauseUploads() {
        Timber.d("Uploads - pause");

        if (transferUtility != null) {

            // Only UPLOAD transfers are queried, so downloads are never paused here; COMPLETED and
            // FAILED transfers are skipped.
            List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.UPLOAD);

            if (!CollectionUtils.isEmpty(observers)) {
                for (int i = 0; i < observers.size(); i++) {
                    TransferObserver observer = observers.get(i);

                    TransferState state = observer.getState();
                    if (!state.equals(TransferState.COMPLETED)
                            && !state.equals(TransferState.FAILED)) {
                        transferUtility.pause(observer.getId());
                    }
                }
            }
        }
    }

    private void resumeUploads() {
        Timber.d("Uploads - resume");

        if (transferUtility != null) {

            List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.UPLOAD);

            if (!CollectionUtils.isEmpty(observers)) {
                for (int i = 0; i < observers.size(); i++) {
                    TransferObserver observer = observers.get(i);

                    TransferState state = observer.getState();
                    // Only transfers in PAUSED are resumed.
                    if (!state.equals(TransferState.COMPLETED)
                            && !state.equals(TransferState.FAILED)
                            && state.equals(TransferState.PAUSED)) {
                        transferUtility.resume(observer.getId());
                    }
                }
            }
        }

    }

    public synchronized void cancelAllUploads() {
        // clear disposes the queue and any pending retry timers but leaves the container usable,
        // which start depends on when it rebuilds.
        disposables.clear();

        if (transferUtility != null) {
            // TransferType.ANY cancels downloads as well, which is why startedDownloads is cleared
            // too.
            transferUtility.cancelAllWithType(TransferType.ANY);
        }
        startedUploads.clear();
        startedDownloads.clear();
    }

    @SuppressWarnings("unused")
    public void cancelUpload(Event event) {
        // Transfers are matched by key equal to the file name. uploadEvent and startDownload both
        // use that key, so a matching download is cancelled as well.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + event.getDownloadPath();
        File file = new File(filePath);

        if (transferUtility != null) {

            List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.ANY);

            if (!CollectionUtils.isEmpty(observers)) {
                for (int i = 0; i < observers.size(); i++) {
                    TransferObserver observer = observers.get(i);
                    if (observer.getKey().equals(file.getName())) {
                        // The listener is detached first so it does not react to the cancellation;
                        // then the transfer is cancelled and its record deleted.
                        observer.cleanTransferListener();
                        transferUtility.cancel(observer.getId());
                        transferUtility.deleteTransferRecord(observer.getId());
                    }
                }
            }
        }
    }

    private synchronized void uploadEvent(Event event) {

        // Only start an upload once
        if (startedUploads.contains(event.getStartDate().getTime())) {
            return;
        }

        if (transferUtility == null) {
            // Created with the application context; startDownload creates it the same way.
            transferUtility = AwsClients.getTransferUtility(AppController.getInstance());
        }

        Timber.d("Upload started for event with date %tY%tm%td_%tH%tM%tS",
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate()
        );

        // Marked before the file check and removed again below if there is no file.
        markUploadStarted(event.getStartDate().getTime());

        // The pending mark follows the wifi preference as it is at this moment.
        if (preferences.isWifiUploading()) {
            eventRepository.markCloudPendingWifi(event);
        } else {
            eventRepository.markCloudPending(event);
        }

        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + event.getDownloadPath();
        File file = new File(filePath);
        if (!file.isDirectory() && file.exists()) {
            // The object key is the bare file name. The listener reports back through
            // onUploadFailed and onUploadCompleted.
            transferUtility.upload("dash-vid.example", file.getName(), file)
                    .setTransferListener(new EventUploadListener(event, eventRepository, this));
        } else {
            // With a missing file or a directory nothing is uploaded, and the event is unmarked so
            // a later queue emission can try again.
            markUploadFinished(event.getStartDate().getTime());
        }
    }

    private void markUploadStarted(Long startDate) {
        startedUploads.add(startDate);
    }

    private void markUploadFinished(Long startDate) {
        startedUploads.remove(startDate);
    }

    @Override
    public synchronized void onUploadFailed(Event event, int uploadId) {
        // Clearing the start time first is required: otherwise uploadEvent would see it in
        // startedUploads and return without retrying. There is no retry limit; each retry
        // waits thirty seconds.
        onUploadCompleted(event, uploadId);
        disposables.add(io.reactivex.Completable.timer(THIRTY_SECONDS_MS, TimeUnit.MILLISECONDS)
                .subscribe(() -> uploadEvent(event)));
    }

    @Override
    public synchronized void onUploadCompleted(Event event, int uploadId) {
        // Runs for both outcomes: the transfer is cancelled and its record deleted, then the start
        // date is unmarked.
        transferUtility.cancel(uploadId);
        transferUtility.deleteTransferRecord(uploadId);
        markUploadFinished(event.getStartDate().getTime());
    }

    ////////////////
    // DOWNLOADING:

    public synchronized void startDownload(Date startDate, String fileName) {

        // Only start a download once
        if (startedDownloads.contains(startDate.getTime())) {
            return;
        }

        // Progress is set to 0 before the transfer exists; DownloadListener raises it from there.
        eventRepository.setUploadState(startDate, 0);

        if (transferUtility == null) {
            transferUtility = AwsClients.getTransferUtility(AppController.getInstance());
        }

        Timber.d("Download started");

        // Marked before the download begins; finishDownload or cancelAllUploads removes it.
        startedDownloads.add(startDate.getTime());

        // The local target is the public Movies directory plus fileName, the same path
        // DownloadListener deletes on failure.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + fileName;
        File file = new File(filePath);

        TransferObserver downloadObserver = transferUtility.download(
                "dash-vid.example",
                fileName,
                file
        );

        // this::finishDownload implements DownloadFinishedListener, so finishDownload runs when
        // the download completes or fails.
        downloadObserver.setTransferListener(
                new DownloadListener(
                        startDate,
                        fileName,
                        eventRepository,
                        this::finishDownload
                )
        );

    }

    private synchronized void finishDownload(Date startDate, int transferId, boolean success) {
        // Removing the start date lets the same download be requested again.
        startedDownloads.remove(startDate.getTime());

        // A failed transfer is cancelled before its record is deleted; a completed one only has
        // its record removed.
        if (!success) {
            transferUtility.cancel(transferId);
        }
        transferUtility.deleteTransferRecord(transferId);
    }

    /**
     * An identity cast on raw types that lets flatMapIterable treat each loaded List as the
     * Iterable of events it emits.
     */
    private static Iterable toIterable(List list) {
        return list;
    }
}
