/*
 * Payload-free request to drop the current camera: CameraController aborts all tasks and replies
 * disconnected, after a delay if a task was running.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

public final class DisconnectCommand extends BaseCommand {

    DisconnectCommand(Messenger replyTo, long messageIndex) {
        super(replyTo, messageIndex);
    }

    @Override
    public String toString() {
        return "DisconnectCommand{" +
                '}';
    }
}
