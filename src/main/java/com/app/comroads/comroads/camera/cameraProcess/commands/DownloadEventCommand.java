/*
 * Immutable request to download an event's clips, carrying the event start date, the user id and
 * the clip descriptors decoded from JSON. CameraController queues it only when the list is
 * non-empty and a camera SSID is set.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import com.app.comroads.comroads.domain.events.ClipDescriptor;

import java.util.Date;
import java.util.List;

public final class DownloadEventCommand extends BaseCommand {
    private final Date startDate;
    private final int userId;
    private final List<ClipDescriptor> descriptors;

    DownloadEventCommand(Messenger replyTo, long messageIndex, Date startDate, int userId, List<ClipDescriptor> descriptors) {
        super(replyTo, messageIndex);
        this.startDate = startDate;
        this.userId = userId;
        this.descriptors = descriptors;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getUserId() {
        return userId;
    }

    public List<ClipDescriptor> getDescriptors() {
        return descriptors;
    }

    @Override
    public String toString() {
        return "DownloadEventCommand{" +
                "startDate=" + startDate +
                ", userId=" + userId +
                ", descriptors=" + (descriptors == null ? 0 : descriptors.size()) +
                '}';
    }
}
