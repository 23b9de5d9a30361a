/*
 * Immutable event request identified by start date and user id. CameraController queues it only
 * while a camera SSID is set, and otherwise answers with the descriptors failure reply and code
 * 101.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import java.util.Date;

public final class GetDelayCommand extends BaseCommand {
    private final Date startDate;
    private final int userId;

    GetDelayCommand(Messenger replyTo, long messageIndex, Date startDate, int userId) {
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
        return "GetDelayCommand{" +
                "startDate=" + startDate +
                ", userId=" + userId +
                '}';
    }
}
