/*
 * Builds a Gson request body that reports an event's status, with four string fields under the
 * given JSON names. The constructor derives status from the event's failure type or processing
 * progress, and stores the caller's number as token, a random index, and the start date formatted
 * in UTC.
 */
package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.domain.events.model.EventProgress;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public final class EventUpdateRequest {
    @com.google.gson.annotations.SerializedName("status") private String status;
    @com.google.gson.annotations.SerializedName("token") private String token;
    @com.google.gson.annotations.SerializedName("index") private String index;
    @com.google.gson.annotations.SerializedName("date") private String date;

    public EventUpdateRequest(Event event, int rand) {
        this.status = resolveStatus(event);
        this.token = String.valueOf(rand);
        // Math.random lies in [0,1), so after rounding the index ranges from 0 to 100; for example
        // 0.996 becomes 99.6 and rounds to 100.
        this.index = String.valueOf(Math.round(Math.random() * 100));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.date = format.format(event.getStartDate());
    }

    /**
     * A failure type wins over progress. DELETED keeps the progress as a suffix, e.g. a deleted
     * event already in the cloud reports DELETE_COMPLETE; every other type reports its code, which
     * for the two DELETED_* types is the same text the explicit branches return.
     */
    private String resolveStatus(Event event){
        Event.EventFailureType type = event.getFailureType();
        if(type != null){
            if(type.equals(Event.EventFailureType.DELETED)){
                return "DELETE_" + resolveProgressStatus(event);
            } else if(type.equals(Event.EventFailureType.DELETED_DESCRIPTORS_NO_FILE)){
                return "DELETED_DESCRIPTORS_NO_FILE";
            } else if (type.equals(Event.EventFailureType.DELETED_DOWNLOAD_NO_FILE)){
                return "DELETED_DOWNLOAD_NO_FILE";
            } else {
                return type.getCode();
            }
        } else {
            return resolveProgressStatus(event);
        }
    }

    private String resolveProgressStatus(Event event) {
        String path = event.getDownloadPath();
        EventProgress progress = event.getProgress();

        // Checks run in priority order: cloud completion, then a non-empty download path, then the
        // progress type; EVENT_PENDING covers both a missing progress and any progress type not
        // listed.
        if(event.isCloudComplete()) return "COMPLETE";
        if(path != null && path.length() > 0) return "CLOUD_UPLOAD";
        if(progress != null && progress.getProgressType() != null) {
            EventProgress.ProgressType type = progress.getProgressType();
            if(type.equals(EventProgress.ProgressType.FINDING_CLIP)
                    || type.equals(EventProgress.ProgressType.CAMERA_DOWNLOAD)
                    || type.equals(EventProgress.ProgressType.DOWNLOAD_PENDING)){
                return "DOWNLOADING";
            } else if(type.equals(EventProgress.ProgressType.CAMERA_DELAY)){
                return "EVENT_DELAY";
            } else if (type.equals(EventProgress.ProgressType.CALC_DELAY)){
                return "EVENT_CLIP_PREP";
            } else {
                return "EVENT_PENDING";
            }
        } else {
            return "EVENT_PENDING";
        }
    }
}
