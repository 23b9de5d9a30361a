/*
 * Reports the outcome of a FormatTask to the requesting process over IPC, keyed by the request id.
 * Both success and failure first run the superclass handler, then drop the SSID from the
 * controller's connecting list, so that SSID is released whatever the result.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.format;

import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import timber.log.Timber;

public class FormatTaskCallback extends CameraTaskCallback {
    private final String ssid;
    private final long requestId;

    @Override
    public void onSuccess(Object result) {
        // FormatTask passes null on success, so the cast to Void holds.
        onResult((Void)result);
    }

    public FormatTaskCallback(Messenger messenger, CameraController cameraController, String ssid, long requestId) {
        super(messenger, cameraController);
        this.ssid = ssid;
        this.requestId = requestId;
    }

    public void onResult(Void nothing) {
        Timber.d("Format success");

        super.onSuccess(nothing);
        controller.removeConnectingSsid(ssid);
        IpcSender.sendFormatSuccess(getReplyTo(), ssid, requestId);
    }

    @Override
    public void onFailure(int error) {
        Timber.d("Format failure: %s", ErrorCodes.errorName(error));

        super.onFailure(error);
        // Removed on failure as well, so a failed attempt does not leave the SSID marked as
        // connecting.
        controller.removeConnectingSsid(ssid);
        IpcSender.sendFormatFailure(getReplyTo(), error, requestId);
    }

    @Override
    public String toString() {
        return "FormatTaskCallback{}";
    }
}
