package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.format;

import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import b.a.a_2;

/**
 * Releases the camera after success and after failure, then reports over the messenger.
 */
public class FormatTaskCallback extends CameraTaskCallback {
    private final String ssid;
    private final long requestId;

    /**
     * The format task reports success with null, which is passed on as Void.
     */
    @Override
    public void onSuccess(Object result) {
        onResult((Void)result);
    }

    public FormatTaskCallback(Messenger messenger, CameraController cameraController, String ssid, long requestId) {
        super(messenger, cameraController);
        this.ssid = ssid;
        this.requestId = requestId;
    }

    public void onResult(Void nothing) {
        a_2.b("Format success");

        // Base callback first, then the release, then the message, in both outcomes.
        super.onSuccess(nothing);
        cameraController.releaseCamera(ssid);
        IpcSender.sendFormatSuccess(getMessenger(), ssid, requestId);
    }

    @Override
    public void onFailed(int error) {
        a_2.b("Format failure: %s", ErrorCodes.errorName(error));

        super.onFailed(error);
        cameraController.releaseCamera(ssid);
        IpcSender.sendFormatFailure(getMessenger(), error, requestId);
    }

    @Override
    public String toString() {
        return "FormatTaskCallback{}";
    }
}
