/*
 * Follows one event's S3 upload and mirrors it into that event's cloud state in EventsManager.
 * Progress is stored as a rounded percentage, and transfer states become repository marks. The two
 * terminal outcomes go to an EventUploadCallback; EventTransferManager implements it to remove the
 * transfer and, on failure, schedule another try.
 */
package com.app.comroads.comroads.domain.transfer;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import timber.log.Timber;

class EventUploadListener implements TransferListener {

    private EventsManager eventRepository;
    private Event event;
    private EventUploadCallback callback;

    EventUploadListener(Event event, EventsManager eventRepository, EventUploadCallback callback) {
        this.event = event;
        this.eventRepository = eventRepository;
        this.callback = callback;
    }

    @Override
    public void onError(int id, Exception e) {
        // Only logs; the FAILED state change is what starts the failure handling.
        Timber.d(e, "Error during upload of event with startDate %tY%tm%td_%tH%tM%tS",
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate()
        );
    }

    @Override
    public void onProgressChanged(int id, long current, long total) {
        if (total > 0) {
            // 100f makes the division floating point: 1 of 3 bytes gives 33.33, which is stored as
            // 33 after rounding.
            float progress = current * 100f / total;
            Timber.d("Upload progress of event with startDate %tY%tm%td_%tH%tM%tS: %f%% ",
                    event.getStartDate(),
                    event.getStartDate(),
                    event.getStartDate(),
                    event.getStartDate(),
                    event.getStartDate(),
                    event.getStartDate(),
                    progress
            );
            eventRepository.setCloudState(event.getStartDate(), Math.round(progress));
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        Timber.d("onStateChanged: event startDate %tY%tm%td_%tH%tM%tS, %s",
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                event.getStartDate(),
                state.toString()
        );

        // Any state not listed here changes nothing beyond the log line.
        switch (state) {
            case PAUSED:
            case WAITING_FOR_NETWORK:
            case CANCELED:
            case UNKNOWN:
            case WAITING:
            case RESUMED_WAITING:
                // Each waiting, paused, cancelled or unknown state sets the event back to pending.
                requeueEvent();
                break;
            case IN_PROGRESS:
                eventRepository.markCloudUpload(event);
                break;
            case COMPLETED:
                // Cleanup is prepared before the callback removes the transfer record and unmarks
                // the event.
                eventRepository.prepareCleanup(event.getStartDate());
                callback.onUploadCompleted(event, id);
                break;
            case FAILED:
                // Cloud progress is reset to 0 before the callback schedules the retry.
                eventRepository.setCloudState(event.getStartDate(), 0);
                callback.onUploadFailed(event, id);
                break;
        }
    }

    /**
     * Reads the wifi-only preference at the time of the state change, not the value that applied
     * when the upload began.
     */
    private void requeueEvent() {
        if (AppPreferences.getInstance().isWifiUploading()) {
            eventRepository.markCloudPendingWifi(event);
        } else {
            eventRepository.markCloudPending(event);
        }
    }

    /**
     * Both methods get the transfer id so the receiver can cancel that transfer and delete its
     * record.
     */
    public interface EventUploadCallback {

        void onUploadFailed(Event event, int id);

        void onUploadCompleted(Event event, int id);

    }
}
