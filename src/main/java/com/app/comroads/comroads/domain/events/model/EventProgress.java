/*
 * Snapshot of an event's processing: when it started, which stage it is in, and a progress number.
 * createDefault gives the NONE stage, starting now, with progress 0. Equality and hashing cover
 * all three fields, and toString prints the start date in a compact form.
 */
package com.app.comroads.comroads.domain.events.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class EventProgress {

    public enum ProgressType {
        NONE,
        FINDING_ADDRESS,
        CALC_DELAY,
        CAMERA_DELAY,
        FINDING_CLIP,
        DOWNLOAD_PENDING,
        CAMERA_DOWNLOAD,
        CLOUD_PENDING,
        CLOUD_PENDING_WIFI,
        CLOUD_UPLOAD,
        CLOUD_DOWNLOAD
    }

    private final Date startDate;
    private final ProgressType progressType;
    /**
     * Not final, but no method changes it, so it keeps the constructor's value.
     */
    private int progress;

    public static EventProgress createDefault() {
        return new EventProgress(new Date(), ProgressType.NONE);
    }

    public EventProgress(Date startDate, ProgressType progressType) {
        this.startDate = startDate;
        this.progressType = progressType;
        // The two-argument form starts progress at 0.
        this.progress = 0;
    }

    public EventProgress(Date startDate, ProgressType progressType, int progress) {
        this.startDate = startDate;
        this.progressType = progressType;
        this.progress = progress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventProgress that = (EventProgress) o;

        return progress == that.progress &&
                Objects.equals(startDate, that.startDate) &&
                progressType == that.progressType;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; Objects.hash accepts a null start
        // date.
        return Objects.hash(startDate, progressType, progress);
    }

    @Override
    public String toString() {
        // A new formatter each call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared; it formats in the device's default time zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return "EventProgress{" +
                "startDate=" + format.format(startDate) +
                ", progressType=" + progressType +
                ", progress=" + progress +
                '}';
    }
}
