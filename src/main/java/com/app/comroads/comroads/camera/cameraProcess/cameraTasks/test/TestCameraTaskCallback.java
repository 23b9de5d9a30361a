/*
 * Turns the outcome of a camera test into IPC replies to the messenger's reply target. Both
 * success and failure first call the base class. They then send a reply that repeats the SSID,
 * password, camera type and request message index held by this callback, and a failure adds the
 * error code. Unlike the connect callback, it does not update the controller's config.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.test;

import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import timber.log.Timber;

public class TestCameraTaskCallback extends CameraTaskCallback {
    private final String ssid;
    private final String password;
    private final CameraType type;
    private final long messageIndex;

    public TestCameraTaskCallback(Messenger messenger, CameraController controller, final String ssid, final String password, final CameraType type,
                                  final long messageIndex) {
        super(messenger, controller);
        this.ssid = ssid;
        this.password = password;
        this.type = type;
        this.messageIndex = messageIndex;
    }

    @Override
    public void onSuccess(Object o) {
        // TestCameraTask reports success with null, so the cast to Void passes and v is null.
        handleSuccess((Void) o);
    }

    public void handleSuccess(Void v) {
        Timber.d("Test camera success");
        super.onSuccess(v);
        IpcSender.sendTestCameraSuccess(getReplyTo(), ssid, password, type, messageIndex);
    }

    @Override
    public void onFailure(int errorCode) {
        Timber.d("Test camera failure: %s", ErrorCodes.errorName(errorCode));
        super.onFailure(errorCode);
        // Every failure code, including 300 and 301, goes out through this same reply.
        IpcSender.sendTestCameraFailure(getReplyTo(), ssid, password, type, errorCode, messageIndex);
    }

    @Override
    public String toString() {
        return "TestCameraTaskCallback{" +
                "ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", type=" + type +
                ", messageIndex=" + messageIndex +
                "}";
    }
}
