package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.test;

import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import b.a.a_2;

/**
 * Reports the test outcome over IPC. Success and failure both echo the SSID, password, camera type
 * and message index of the request.
 */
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

    /**
     * TestCameraTask reports success with null, so the cast always gets a null value.
     */
    @Override
    public void onSuccess(Object o) {
        handleSuccess((Void) o);
    }

    /**
     * The base class sees the success before the IPC message is sent.
     */
    public void handleSuccess(Void v) {
        a_2.b("Test camera success");
        super.onSuccess(v);
        IpcSender.sendTestCameraSuccess(getMessenger(), ssid, password, type, messageIndex);
    }

    /**
     * Every failure code is forwarded unchanged; there is no special case here, unlike the connect
     * callback.
     */
    @Override
    public void handleFailure(int errorCode) {
        a_2.b("Test camera failure: %s", ErrorCodes.errorName(errorCode));
        super.handleFailure(errorCode);
        IpcSender.sendTestCameraFailure(getMessenger(), ssid, password, type, errorCode, messageIndex);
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
