/*
 * Turns the outcome of a connect task into IPC replies to the messenger's reply target. On success
 * it hands the ConnectSuccessData to the base class, updates the controller config and reports the
 * SSID and interval. On failure it reports the code, with a separate reply for the future-date
 * case. Each reply carries the message index of the request held in connectData.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection;

import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import timber.log.Timber;

public class ConnectTaskCallback extends CameraTaskCallback {
    private final ConnectToCameraTask.ConnectToCameraData connectData;

    public ConnectTaskCallback(Messenger messenger, CameraController controller, ConnectToCameraTask.ConnectToCameraData connectData) {
        super(messenger, controller);
        this.connectData = connectData;
    }

    @Override
    public void onSuccess(Object o) {
        // The cast assumes the task reports a ConnectSuccessData, as ConnectToCameraTask does; any
        // other type throws ClassCastException here.
        handleSuccess((ConnectSuccessData) o);
    }

    public void handleSuccess(ConnectSuccessData data) {
        Timber.d("Connect success");
        super.onSuccess(data);
        // Runs after the base onSuccess and before the reply is sent, so the controller already
        // holds the new config when the success message goes out.
        controller.updateConfig(data);
        IpcSender.sendConnectedSuccess(getReplyTo(), data.getSsid(), data.getInterval(), connectData.getMessageIndex());
    }

    @Override
    public void onFailure(int errorCode) {
        Timber.d("Connect failure: %s", ErrorCodes.errorName(errorCode));
        super.onFailure(errorCode);
        // 302: the camera's date lies in the future
        if (errorCode == 302) {
            // The SSID is recorded with the controller as connecting. This reply also repeats the
            // password and type, while the generic failure reply sends only the SSID and code.
            controller.addConnectingSsid(connectData.getSsid());
            IpcSender.sendFutureDateError(getReplyTo(), connectData.getSsid(), connectData.getPassword(), connectData.getType(),
                    connectData.getMessageIndex());
        } else {
            IpcSender.sendConnectedFailure(getReplyTo(), connectData.getSsid(), errorCode, connectData.getMessageIndex());
        }
    }

    @Override
    public String toString() {
        return "ConnectTaskCallback{" +
                "connectData=" + connectData +
                "}";
    }
}
