/*
 * Turns the outcome of a delay task into IPC messages and a countdown for one request. onStarted
 * announces that calculation has begun. Success sends a delay-calculated message and starts a
 * DelayTimer on the main executor with the computed seconds. Failure may dispatch a disconnect,
 * stops a running timer for code 300, and always sends a descriptors failure. The timer field
 * links the success path to a later failure, so it is null until startTimer has run.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.delay;

import android.os.Messenger;
import android.util.Pair;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.commands.CommandFactory;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;
import com.app.comroads.comroads.utils.AppExecutors;
import logging.core.Logger;

import java.util.Date;

public class CalculateDelayTaskCallback extends CameraTaskCallback {
    /**
     * Logging and failure messages use this constructor value, while the timer and the
     * delay-calculated message use the start date carried in the result.
     */
    private final Date startDate;
    private final int cameraId;
    private final long requestId;
    private DelayTimer timer;

    public CalculateDelayTaskCallback(Messenger messenger,
                                      CameraController callback,
                                      Date startDate,
                                      int cameraId,
                                      long requestId) {
        super(messenger, callback);

        this.startDate = startDate;
        this.cameraId = cameraId;
        this.requestId = requestId;
    }

    @Override
    public void onStarted(Date startDate) {
        Logger.log("Calculate delay for event with startdate %tY%tm%td_%tH%tM%tS started",
                startDate, startDate, startDate, startDate, startDate, startDate);

        super.onStarted(startDate);

        IpcSender.sendCalculatingDelay(getReplyTo(), this.startDate, requestId);
    }

    @Override
    public void onSuccess(Object o) {
        // The task reports a Pair of start date and wait seconds, so the unchecked cast matches
        // what it sends.
        onDelayCalculated((Pair<Date, Integer>) o);
    }

    public void onDelayCalculated(Pair<Date, Integer> result) {
        Logger.log("Calculate delay for event with startdate %tY%tm%td_%tH%tM%tS success",
                startDate, startDate, startDate, startDate, startDate, startDate);

        super.onSuccess(result);

        // The timer is built on the main executor, so CountDownTimer ticks are delivered on that
        // thread's looper.
        AppExecutors.getInstance().getMainExecutor().execute(() -> startTimer(result));
    }

    private void startTimer(Pair<Date, Integer> result) {
        IpcSender.sendDelayCalculated(getReplyTo(), result.first, requestId);

        // result.second is a wait in seconds, which the int constructor of DelayTimer converts to
        // milliseconds.
        timer = new DelayTimer(result.first, cameraId, result.second, CameraController.getInstance(),
                requestId, getReplyTo());

        timer.start();
    }

    @Override
    public void onFailure(int errorCode) {
        Logger.log("Calculate delay for event with startdate %tY%tm%td_%tH%tM%tS failure: %s",
                startDate, startDate, startDate, startDate, startDate, startDate,
                ErrorCodes.errorName(errorCode));

        super.onFailure(errorCode);

        // These three codes also disconnect from the camera through the controller; other codes
        // only report the failure.
        if (errorCode == 101
                || errorCode == 201
                || errorCode == 202) {
            controller.dispatch(CommandFactory.createDisconnect(getReplyTo(), requestId));
        }

        if (errorCode == 300) {
            // Both calls are needed: cancel stops further scheduling, and markCancelled silences
            // any tick or finish already queued.
            if (timer != null) {
                timer.cancel();
                timer.markCancelled();
            }
        }

        IpcSender.sendDescriptorsFailure(getReplyTo(), startDate, errorCode, requestId);
    }

    @Override
    public String toString() {
        return "CalculateDelayTaskCallback{" +
                '}';
    }
}
