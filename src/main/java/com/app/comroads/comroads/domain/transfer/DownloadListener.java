/*
 * Handles the S3 transfer callbacks for one cloud download of an event video, keyed by the event's
 * start date. Download progress is written into the event's upload state as a percentage. On
 * COMPLETED the listener builds a thumbnail, registers the file with app storage when it exists,
 * sets the state to 100 and reports success. On FAILED it deletes the partly written file from the
 * public Movies directory, resets the state to 0 and reports failure. Each outcome goes to the
 * DownloadFinishedListener together with the transfer id.
 */
package com.app.comroads.comroads.domain.transfer;

import android.os.Environment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.app.comroads.comroads.AppGlobals;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.VideoThumbnails;

import java.io.File;
import java.util.Date;
import timber.log.Timber;

public class DownloadListener implements TransferListener {

    /**
     * The events manager is used to update the event progress.
     */
    private EventsManager eventRepository;
    /**
     * The event's key for every EventsManager update and for the finished callback;
     * EventTransferManager uses its millis to track the running download.
     */
    private Date startDate;
    /**
     * Used both as the S3 object key and as the file name under the public Movies directory that
     * is thumbnailed, registered or deleted.
     */
    private String fileName;
    private DownloadFinishedListener listener;

    DownloadListener(Date startDate, String fileName, EventsManager eventRepository, DownloadFinishedListener listener) {
        this.startDate = startDate;
        this.fileName = fileName;
        this.eventRepository = eventRepository;
        this.listener = listener;
    }

    @Override
    public void onError(int id, Exception e) {
        Timber.d(e, "onError: %d", id);

        // Only logs and records the failure; deleting the file and notifying the listener happen
        // when the state becomes FAILED.
        Analytics.getInstance().trackCloudDownloadFailure(fileName);
    }

    @Override
    public void onProgressChanged(int id, long current, long total) {

        if (total > 0) {
            // The long division runs before the float conversion, so the result is a whole
            // percent: 1 of 3 bytes gives 100 / 3 = 33, stored as 33.0.
            float progress = current * 100 / total;
            // Each %t conversion uses up its own argument, which is why startDate is passed six
            // times.
            Timber.d(
                    "Download progress of event with start date %tY%tm%td_%tH%tM%tS: %f%% ",
                    startDate,
                    startDate,
                    startDate,
                    startDate,
                    startDate,
                    startDate,
                    progress
            );
            eventRepository.setUploadState(startDate, Math.round(progress));
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        Timber.d(
                "onStateChanged of event with start date %tY%tm%td_%tH%tM%tS: is %s",
                startDate,
                startDate,
                startDate,
                startDate,
                startDate,
                startDate,
                state.toString()
        );

        // Only COMPLETED and FAILED are acted on; any other state is only logged.
        if (state.equals(TransferState.COMPLETED)) {
            // The thumbnail and storage registration run before the listener is called, so the
            // file is already set up when onDownloadFinished fires.
            VideoThumbnails.createMovieThumbnail(fileName);

            // When storage is null, registration is skipped and the rest of the completion still
            // runs.
            if (AppGlobals.storage != null) {
                AppGlobals.storage.registerExistingFile(fileName);
            }

            eventRepository.setUploadState(startDate, 100);
            listener.onDownloadFinished(startDate, id, true);

            Analytics.getInstance().trackCloudDownloadSuccess(fileName);
        } else if (state.equals(TransferState.FAILED)) {
            // The partial file is removed before progress goes back to 0 and the failure is
            // reported.
            deleteFile();
            eventRepository.setUploadState(startDate, 0);
            listener.onDownloadFinished(startDate, id, false);
        }
    }

    private void deleteFile() {
        // Builds the same path that EventTransferManager.startDownload downloads into: the public
        // Movies directory plus the file name.
        String moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator;
        String filePath = moviesDirectory + fileName;
        File file = new File(filePath);
        // Only a regular file is deleted; a missing path or a directory is left alone, and the
        // delete result is ignored.
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        }
    }

    /**
     * Called with true on COMPLETED and with false on FAILED; uploadId carries the download's
     * transfer id.
     */
    public interface DownloadFinishedListener {
        void onDownloadFinished(Date startDate, int uploadId, boolean success);
    }
}
