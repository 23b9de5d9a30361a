/*
 * Models a recorded event for a user and camera, keyed by start date and user id. The two
 * factories build an event either from the current moment or from a parsed timestamp, both taking
 * the user id and public-video flag from app preferences and fixing the duration at 30 seconds.
 * Later processing fills in clip descriptors, the trimmed file name, download path, cloud flag,
 * failure type and progress. Equality and hashing use only start date and user id, while
 * matchesEvent compares a wider set of stored values, and toString summarises which processing
 * stages have data.
 */
package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.domain.telematics.TelematicsReporter;
import com.app.comroads.comroads.utils.EqualityUtils;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import timber.log.Timber;

@SuppressWarnings("UnusedReturnValue")
public class Event {
    private Date startDate;
    private int userId;
    private double latitude;
    private double longitude;
    private int durationSeconds;
    private String source;
    private String cameraId;
    private boolean selected;
    /**
     * Starts empty rather than null, and setAddress keeps it non-null, so callers can test
     * emptiness without a null check.
     */
    private String address = "";
    private List<ClipDescriptor> clipDescriptors;
    /**
     * trimFileName and downloadPath start empty, but their setters store null as given; toString
     * checks downloadPath for both null and empty, and matchesEvent compares both through
     * EqualityUtils.
     */
    private String trimFileName = "";
    private String downloadPath = "";
    private boolean cloudComplete = false;
    private EventFailureType failureType;
    private EventProgress progress;

    /**
     * Backdates the start by the preference interval and clears the milliseconds: at 10:00:05.734
     * with a 20000 ms interval the start becomes 09:59:45.000, which round-trips through the
     * second-precision formats used here and in createPast.
     */
    public static Event createNow(String source, String cameraId) {
        Event event = new Event();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(new Date().getTime() - AppPreferences.getInstance().getIntervalMillis());
        cal.set(Calendar.MILLISECOND, 0);

        event.setStartDate(cal.getTime());
        // setUserId throws IllegalArgumentException for an id below 1, so both factories fail
        // before returning an event when the stored preference id is below 1.
        event.setUserId(AppPreferences.getInstance().getUserId());
        LatLng lastLocation = TelematicsReporter.getInstance().getLastLocation();
        event.setLatitude(lastLocation.latitude);
        event.setLongitude(lastLocation.longitude);
        event.setDurationSeconds(30);
        event.setSource(source);
        event.setAddress("");
        event.setCameraId(cameraId);
        // selected copies the public video mode at creation time; later preference changes do not
        // alter existing events.
        event.setSelected(AppPreferences.getInstance().isPublicVideoMode());
        return event;
    }

    public static Event createPast(String eventTime, LatLng position, String cameraId){
        Event event = new Event();

        // Parses in the device's default time zone, whereas EventUpdateRequest formats start dates
        // in UTC with the same pattern.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            event.setStartDate(format.parse(eventTime));
        } catch (ParseException e) {
            Timber.d(e, "Error creating past event");
            // equals, hashCode and toString all use the start date, so an unparseable time is
            // rethrown unchecked, wrapping the ParseException.
            throw new RuntimeException("Cant have empty start time", e);
        }
        event.setUserId(AppPreferences.getInstance().getUserId());
        event.setLatitude(position.latitude);
        event.setLongitude(position.longitude);
        event.setDurationSeconds(30);
        // Source is fixed to PAST here, while createNow takes it from the caller.
        event.setSource("PAST");
        event.setAddress("");
        event.setCameraId(cameraId);
        event.setSelected(AppPreferences.getInstance().isPublicVideoMode());
        return event;
    }

    /**
     * Goes beyond equals by also checking position, duration, source, camera, trim file, download
     * path, address and cloud flag, but not selected, clip descriptors, failure type or progress.
     * Coordinates use exact double comparison, and this event's start date must be non-null
     * because equals is called on it.
     */
    public boolean matchesEvent(Event event){
        if(getUserId()!=event.getUserId()) return false;
        if(!getStartDate().equals(event.getStartDate())) return false;
        if(getLatitude()!=event.getLatitude()) return false;
        if(getLongitude()!=event.getLongitude()) return false;
        if(getDurationSeconds()!=event.getDurationSeconds()) return false;
        if(!EqualityUtils.areEqual(getSource(), event.getSource())) return false;
        if(!EqualityUtils.areEqual(getCameraId(), event.getCameraId())) return false;
        if(!EqualityUtils.areEqual(getTrimFileName(), event.getTrimFileName())) return false;
        if(!EqualityUtils.areEqual(getDownloadPath(), event.getDownloadPath())) return false;
        if(!EqualityUtils.areEqual(getAddress(), event.getAddress())) return false;
        if(isCloudComplete() != event.isCloudComplete()) return false;
        return true;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        // Rejects 0 and negatives, so a default-constructed Event holds userId 0 only until this
        // setter is called.
        if(userId < 1) throw new IllegalArgumentException("Invalid user id: " + userId);
        this.userId = userId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCameraId() { return cameraId; }

    public void setCameraId(String cameraId) { this.cameraId = cameraId; }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address == null ? "" : address; }

    public String getTrimFileName() {
        return trimFileName;
    }

    public void setTrimFileName(String trimFileName) {
        this.trimFileName = trimFileName;
    }

    public List<ClipDescriptor> getClipDescriptors() { return clipDescriptors; }

    public String getDownloadPath() { return downloadPath; }

    public void setDownloadPath(String downloadPath) { this.downloadPath = downloadPath; }

    public boolean isCloudComplete() { return cloudComplete; }

    public void setCloudComplete(boolean cloudComplete) { this.cloudComplete = cloudComplete; }

    public EventFailureType getFailureType() { return failureType; }

    public void setFailureType(EventFailureType failureType) { this.failureType = failureType; }

    public EventProgress getProgress() { return progress; }

    public void setProgress(EventProgress progress) { this.progress = progress; }

    /**
     * Each constant's code is the same text as its own name, so getCode and name() return equal
     * strings.
     */
    public enum EventFailureType {
        DESCRIPTORS_NO_FILE("DESCRIPTORS_NO_FILE"),
        DOWNLOAD_NO_FILE("DOWNLOAD_NO_FILE"),
        DELETED("DELETED"),
        DELETED_DESCRIPTORS_NO_FILE("DELETED_DESCRIPTORS_NO_FILE"),
        DELETED_DOWNLOAD_NO_FILE("DELETED_DOWNLOAD_NO_FILE");

        private final String code;
        EventFailureType(String code){
            this.code = code;
        }
        public String getCode() { return code; }
    }

    /**
     * Identity is only start date plus user id: two events that differ in address, path or
     * progress are equal and hash alike, so a HashSet keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        return userId == event.userId &&
                Objects.equals(startDate, event.startDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, userId);
    }

    @Override
    public String toString() {
        // Formats the start date to the second in the default time zone, which requires startDate
        // to be set; optional parts are appended only when present, e.g. a non-empty downloadPath
        // adds Download complete.
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String formattedDate = format.format(startDate);
        StringBuilder builder = new StringBuilder();
        builder.append("Event{")
                .append("startDate=").append(formattedDate)
                .append(", userId=").append(userId);

        if(clipDescriptors != null && clipDescriptors.size() > 0) builder.append(", Clip descriptors found");
        if(downloadPath != null && !downloadPath.isEmpty()) builder.append(", Download complete");
        if(cloudComplete) builder.append(", Cloud complete");
        if(failureType != null) builder.append(", failureType=").append(failureType.getCode());
        if(progress != null) builder.append(", progress=").append(progress.toString());

        builder.append("}");
        return builder.toString();
    }
}
