/*
 * Shared base for every camera-process command: it holds the Messenger that replies go to and the
 * caller's message index, which is echoed back in each reply.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

public class BaseCommand {
    private final Messenger replyTo;
    private final long messageIndex;

    BaseCommand(Messenger replyTo, long messageIndex) {
        this.replyTo = replyTo;
        this.messageIndex = messageIndex;
    }

    public Messenger getReplyTo() {
        return replyTo;
    }

    public long getMessageIndex() {
        return messageIndex;
    }
}
