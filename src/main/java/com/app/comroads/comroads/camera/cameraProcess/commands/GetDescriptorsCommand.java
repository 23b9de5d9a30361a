/*
 * Immutable request for the clip descriptors of an event identified by start date and user id.
 * When no camera SSID is set, CameraController replies with a descriptors failure, code 101,
 * instead of queuing it.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import java.util.Date;

public final class GetDescriptorsCommand extends BaseCommand {
    private final Date startDate;
    private final int userId;

    GetDescriptorsCommand(Messenger replyTo, long messageIndex, Date startDate, int userId) {
        super(replyTo, messageIndex);
        this.startDate = startDate;
        this.userId = userId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "GetDescriptorsCommand{" +
                "startDate=" + startDate +
                ", userId=" + userId +
                '}';
    }
}
