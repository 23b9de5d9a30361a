/*
 * Counts down a wait for one event, ticking once per second. Each tick sends elapsed and total
 * milliseconds over IPC. At the end it sends a completion message and dispatches a get-descriptors
 * command for the camera to the controller. markCancelled sets a flag that suppresses both tick
 * and finish work, so a cancelled timer sends nothing more.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.delay;

import android.os.CountDownTimer;
import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.commands.CommandFactory;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import logging.core.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DelayTimer extends CountDownTimer {
    private final CameraController callback;
    private final long totalDuration;
    private final Messenger messenger;
    private final long requestId;
    private final Date startDate;
    private final int cameraId;
    private boolean finished = false;

    /**
     * Takes milliseconds; the public constructor that takes seconds delegates here.
     */
    DelayTimer(Date startDate, int cameraId, long millisInFuture, CameraController callback, long requestId, Messenger messenger) {
        super(millisInFuture, TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));

        this.startDate = startDate;
        this.cameraId = cameraId;
        this.callback = callback;
        totalDuration = millisInFuture;
        this.requestId = requestId;
        this.messenger = messenger;
    }

    public DelayTimer(Date startDate, int cameraId, int sec, CameraController callback, long requestId, Messenger messenger) {
        this(startDate, cameraId, TimeUnit.MILLISECONDS.convert(sec, TimeUnit.SECONDS),
                callback, requestId, messenger);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (!finished) {
            // Example: for a total of 43000 ms with 40000 ms remaining, 3000 ms is reported as
            // elapsed.
            long elapsed = totalDuration - millisUntilFinished;
            Logger.log("Delay tick for event with startDate %tY%tm%td_%tH%tM%tS elapsed: %d total: %d",
                    startDate, startDate, startDate, startDate, startDate, startDate, elapsed,
                    totalDuration);
            IpcSender.sendDelayTick(messenger, startDate, elapsed, totalDuration, requestId);
        }
    }

    @Override
    public void onFinish() {
        if (!finished) {
            Logger.log("Delay for event with startDate %tY%tm%td_%tH%tM%tS complete",
                    startDate, startDate, startDate, startDate, startDate, startDate);
            IpcSender.sendDelayComplete(messenger, startDate, requestId);
            // Only a timer that reaches its end uncancelled moves the request on to fetching
            // descriptors.
            callback.dispatch(
                    CommandFactory.createGetDescriptors(messenger, startDate, cameraId, requestId));
        }
    }

    public void markCancelled() {
        finished = true;
    }
}
