package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

import android.os.Messenger;
import android.util.Pair;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.commands.CommandFactory;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import java.util.Date;

import logging.core.Logger;

/**
 * An implementation of {@link com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback} for event download tasks.
 */

public class DownloadCallback extends CameraTaskCallback<Pair<Date, String>, Pair<Date, Integer>> {
    /**
     * Fixed at construction. Logs, reports and failures use this date, while progress and success
     * forward the date carried in their pair.
     */
    private final Date startDate;
    private final long messageIndex;

    public DownloadCallback(Messenger m, CameraController c, Date startDate, long messageIndex) {
        super(m, c);
        this.startDate = startDate;
        this.messageIndex = messageIndex;
    }

    @Override
    public void onStarted(Date startDateInput) {
        super.onStarted(startDateInput);
        // The pattern has six date conversions, so the same date is passed six times and logs as
        // yyyyMMdd_HHmmss.
        Logger.log("Download for event with startdate %tY%tm%td_%tH%tM%tS started",
                startDateInput, startDateInput, startDateInput, startDateInput, startDateInput, startDateInput);
    }

    @Override
    public void onProgress(Pair<Date, Integer> progress) {
        super.onProgress(progress);
        // Sent after the base class has handled the update. The message index ties each update to
        // the request that started this download.
        IpcSender.sendDownloadProgress(getReplyTo(), progress.first, progress.second, messageIndex);
    }

    @Override
    public void onSuccess(Pair<Date, String> fileName) {
        Logger.log("Download for event with startdate %tY%tm%td_%tH%tM%tS success",
                startDate, startDate, startDate, startDate, startDate, startDate);
        super.onSuccess(fileName);
        // The pair's date and file name go to the main process in that order, after the base
        // success handling.
        IpcSender.sendDownloadSuccess(getReplyTo(), fileName.first, fileName.second, messageIndex);
    }

    /**
     * Sends the file information for the downloaded file to the main app process.
     *
     * @param fileName        The filename of the downloaded file.
     * @param expectedSize    The total size of the downloaded file, as reported by the camera.
     * @param knownSize       The size of the downloaded file, as reported by the download process.
     * @param videoResolution The video resolution of the downloaded file.
     */
    public void reportDownload(String fileName, long expectedSize, long knownSize,
                               String videoResolution) {
        // Always sent with the constructor's start date, not a date taken from the download
        // itself.
        IpcSender.sendDownloadReport(getReplyTo(), startDate, fileName, expectedSize, knownSize, videoResolution,
                messageIndex);
    }

    @Override
    public void onFailure(int errorCode) {
        Logger.log("Download for event with startdate %tY%tm%td_%tH%tM%tS failure: %s",
                startDate, startDate, startDate, startDate, startDate, startDate, ErrorCodes.errorName(errorCode));
        super.onFailure(errorCode);
        // These error codes trigger a disconnect from the camera.
        if (errorCode == 101 || errorCode == 201 ||
                errorCode == 202 || errorCode == 306 ||
                errorCode == 307) {
            // Dispatched before the failure is reported and with this request's message index. Any
            // other code is only reported.
            controller.dispatch(CommandFactory.createDisconnect(getReplyTo(), messageIndex));
        }
        IpcSender.sendDownloadFailure(getReplyTo(), startDate, errorCode, messageIndex);
    }

    @Override
    public String toString() {
        return "DownloadTaskCallback{" +
                '}';
    }
}
