/*
 * Payload-free command carrying only the reply target and message index; its constructor is
 * public, unlike the other commands'.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

public class TimeoutTestCommand extends BaseCommand {
    public TimeoutTestCommand(Messenger replyTo, long messageIndex) {
        super(replyTo, messageIndex);
    }

    @Override
    public String toString() {
        return "TimeoutTestCommand{" +
                '}';
    }
}
