/*
 * Runs a timeout test: execute only marks the TimeoutTask callback as started, so nothing is sent
 * until timeout() reports a failure. TimeoutTask is that callback; its failure path logs the error
 * name and sends the timeout-test message back to the requesting Messenger with the original
 * message index.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.timeout;

import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.camera.messages.ErrorCodes;

import logging.core.Logger;

public class TimeoutCallback implements CameraTask2 {
    private final TimeoutTask task;

    public TimeoutCallback(TimeoutTask task) {
        this.task = task;
    }

    @Override
    public void execute() {
        // onStarted gets null because this task has no start date or other input.
        task.onStarted(null);
    }

    @Override
    public void timeout() {
        task.onFailure(301);
    }

    @Override
    public void cancel() {

    }

    @Override
    public Object getResult() {
        return null;
    }

    public static class TimeoutTask extends CameraTaskCallback {
        private final long messageIndex;

        public TimeoutTask(Messenger m, CameraController c, long messageIndex) {
            super(m, c);
            this.messageIndex = messageIndex;
        }

        @Override
        public void onFailure(int errorCode) {
            // Parent failure handling runs before the log and the reply.
            super.onFailure(errorCode);
            Logger.log("Timeout test error %s", ErrorCodes.errorName(errorCode));
            IpcSender.sendTimeoutTest(getReplyTo(), messageIndex);
        }
    }
}
