/*
 * Relays the outcome of a descriptor fetch to the requesting process over IPC and decides when a
 * failure should also disconnect from the camera. The generic onSuccess and onProgress cast the
 * untyped result and route it to typed handlers, which run the superclass handler before sending
 * the IPC message tagged with the request id. Failures are always forwarded, after a disconnect
 * command for some codes.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.descriptors;

import android.os.Messenger;
import android.util.Pair;

import com.app.comroads.comroads.camera.cameraProcess.commands.CommandFactory;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;
import com.app.comroads.comroads.domain.events.ClipDescriptor;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class GetDescriptorsTaskCallback extends CameraTaskCallback {
    private final Date eventStartDate;
    private final long requestId;

    @Override
    public void onProgress(Object result) {
        onEmptySuccess((Void)result);
    }

    @Override
    public void onSuccess(Object result) {
        // The cast matches the Pair of date and descriptor list that GetDescriptorsTask passes on
        // success; any other type would throw ClassCastException.
        onDescriptorsLoaded((Pair<Date, List<ClipDescriptor>>)result);
    }

    public GetDescriptorsTaskCallback(Messenger messenger, CameraController cameraController, Date eventStartDate, long requestId) {
        super(messenger, cameraController);
        this.eventStartDate = eventStartDate;
        this.requestId = requestId;
    }

    @Override
    public void onStarted(Date workAttemptDate) {
        // The %tY%tm%td_%tH%tM%tS pattern prints the date as yyyyMMdd_HHmmss, which is why the
        // same date is passed six times.
        Timber.d("Get descriptors for event with startdate %tY%tm%td_%tH%tM%tS started", workAttemptDate, workAttemptDate, workAttemptDate, workAttemptDate, workAttemptDate, workAttemptDate);

        super.onStarted(workAttemptDate);
        // Tells the requester that descriptor loading has begun for this event, after the
        // superclass has handled the start.
        IpcSender.sendGettingDescriptors(getReplyTo(), eventStartDate, requestId);
    }

    public void onEmptySuccess(Void nothing) {
        super.onProgress(nothing);
    }

    public void onDescriptorsLoaded(Pair<Date, List<ClipDescriptor>> result) {
        Timber.d("Get descriptors for event with startdate %tY%tm%td_%tH%tM%tS success", eventStartDate, eventStartDate, eventStartDate, eventStartDate, eventStartDate, eventStartDate);

        super.onSuccess(result);
        // The date sent comes from the result pair, the anchor the task used for its window.
        IpcSender.sendDescriptorsSuccess(getReplyTo(), result.first, result.second, requestId);
    }

    @Override
    public void onFailure(int error) {
        Timber.d("Get descriptors for event with startdate %tY%tm%td_%tH%tM%tS failure: %s", eventStartDate, eventStartDate, eventStartDate, eventStartDate, eventStartDate, eventStartDate, ErrorCodes.errorName(error));

        super.onFailure(error);

        // Codes 311, 101, 201, 202 and 102 share one block that dispatches a disconnect for this
        // request; other codes skip it, and the failure message below is sent either way.
        switch (error) {
            case 311:
            case 101:
            case 201:
            case 202:
            case 102: {
                controller.dispatch(CommandFactory.createDisconnect(getReplyTo(), requestId));
            }
        }

        IpcSender.sendDescriptorsFailure(getReplyTo(), eventStartDate, error, requestId);
    }

    @Override
    public String toString() {
        return "GetDescriptorsTaskCallback{}";
    }
}
