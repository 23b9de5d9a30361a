/*
 * Immutable command that asks the camera process to cancel the work for one event, identified by
 * its start date. CameraController records the date and cancels matching tasks, both queued and
 * running.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import java.util.Date;

public final class AbortEventCommand extends BaseCommand {
    private final Date startDate;

    AbortEventCommand(Messenger replyTo, long messageIndex, Date startDate) {
        super(replyTo, messageIndex);
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public String toString() {
        return "AbortEventCommand{" +
                "startDate=" + startDate +
                '}';
    }
}
