/*
 * Converts between Event objects and one flat JSON object through Gson. Writing derives the
 * "status" and "cloud_status" strings from the event's failure type, cloud-complete flag, download
 * path and progress, and writes the start date as UTC "yyyy-MM-dd HH:mm:ss". Reading maps known
 * field names onto setters, skips other fields, and parses dates as UTC
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". The two directions use different field sets and date patterns;
 * for example, "token" is written while "users_id" is read.
 */
package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.domain.events.model.EventProgress.ProgressType;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extends the raw TypeAdapter, so Gson hands write a plain Object, which is then cast to Event.
 */
public class EventTypeAdapter extends TypeAdapter {

    // -----------------
    // Adapter overrides
    // -----------------

    @Override
    public void write(JsonWriter jsonWriter, Object event) throws IOException {
        // Passing anything other than an Event fails here with a ClassCastException.
        writeEvent(jsonWriter, (Event) event);
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return readEvent(jsonReader);
    }

    // ---------------
    // Writing methods
    // ---------------

    /**
     * Serialize only outgoing fields to JSON (ignore GSON annotations)
     *
     * @param jsonWriter input writer to write to
     * @param event      event to serialize
     * @throws IOException if writer has IO issues
     */
    public void writeEvent(JsonWriter jsonWriter, Event event) throws IOException {
        jsonWriter.beginObject();                                                         // start of json serialization
        // The user id is written under the name "token".
        jsonWriter.name("token").value(event.getUserId());
        Date startDate = event.getStartDate();                                  // 'date' field
        // A new formatter is made on each call, because SimpleDateFormat must not be shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The time zone is fixed to UTC so the text does not depend on the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sdfDate = sdf.format(startDate);
        if (sdfDate == null || sdfDate.isEmpty()) {
            throw new RuntimeException("Couldnt serialize event.StartTime");
        }
        jsonWriter.name("date").value(sdfDate);
        // For a path such as "/clips/abc.mp4" the base name is "abc", which gives "abc.mp4" and
        // "abc.jpg". A null path gives "" for both fields.
        String baseName = fileBaseName(event.getDownloadPath());                // 'video_name' field
        if (baseName == null || baseName.equals("")) {
            jsonWriter.name("video_name").value("");
            jsonWriter.name("thumb_name").value("");
        } else {
            // The extensions are fixed, whatever the extension of the downloaded file.
            jsonWriter.name("video_name").value(baseName + ".mp4");
            jsonWriter.name("thumb_name").value(baseName + ".jpg");
        }
        jsonWriter.name("status").value(getEventStatus(event));                     // 'status' field
        // Coordinates are written as JSON strings via String.valueOf; for example, 48.5 becomes
        // "48.5".
        jsonWriter.name("latitude").value(String.valueOf(event.getLatitude())); // double
        jsonWriter.name("longitude").value(String.valueOf(event.getLongitude()));  // double
        // A null or empty trim file name is written as "".
        String location = (event.getTrimFileName() == null) || event.getTrimFileName().isEmpty() ? "" : event.getTrimFileName();
        jsonWriter.name("location").value(location);
        jsonWriter.name("index").value((long) 0);
        jsonWriter.name("source").value(event.getSource());
        jsonWriter.name("ssid").value(event.getCameraId());
        jsonWriter.name("cloud_status").value(getCloudStatus(event));
        jsonWriter.endObject();                         // end of json serialization
    }

    /**
     * The path is cut at its first dot, and then the last "/" segment is kept; for example,
     * "/clips/abc.mp4" becomes "/clips/abc" and then "abc". Null gives "".
     */
    private String fileBaseName(String path) {
        String baseName = "";
        if (path != null) {
            String[] splits = path.split("\\.");
            splits = splits[0].split("/");
            baseName = splits[splits.length - 1];
        }
        return baseName;
    }

    private String getEventStatus(Event event) {
        Event.EventFailureType failureType = event.getFailureType();
        if (failureType != null) {
            if (failureType.equals(Event.EventFailureType.DELETED)) {
                // A DELETED event keeps its processing state in the text, written as the failure
                // code, "_" and the status, for example "_DOWNLOADING" after the code. Any other
                // failure type replaces the status with just its code.
                return failureType.getCode() + "_" + getProcessingStatus(event);
            } else {
                return failureType.getCode();
            }
        }
        return getProcessingStatus(event);
    }

    /**
     * The checks run in priority order: cloud complete, then a non-empty download path, then the
     * progress type, then EVENT_PENDING.
     */
    private String getProcessingStatus(Event event) {
        final String downloadPath = event.getDownloadPath();
        final EventProgress progress = event.getProgress();
        if (event.isCloudComplete()) {
            return "COMPLETE";
        } else if ((downloadPath != null) && (downloadPath.length() > 0)) {              // got download path
            return "CLOUD_UPLOAD";
        } else if ((progress != null) && (progress.getProgressType() != null)) {
            final ProgressType progressState = progress.getProgressType();
            if (progressState.equals(ProgressType.CAMERA_DOWNLOAD)
                    || progressState.equals(ProgressType.DOWNLOAD_PENDING)
                    || progressState.equals(ProgressType.FINDING_CLIP)) {
                return "DOWNLOADING";
            } else if (progressState.equals(ProgressType.CAMERA_DELAY)) {
                return "EVENT_DELAY";
            } else if (progressState.equals(ProgressType.CALC_DELAY)) {
                return "EVENT_CLIP_PREP";
            } else if (progressState.equals(ProgressType.FINDING_ADDRESS)) {
                return "FINDING_ADDRESS";
            } else {
                return "EVENT_PENDING";
            }
        } else {
            return "EVENT_PENDING";
        }
    }

    /**
     * Complete events report whether they are shared, using the selected flag. Otherwise an event
     * with no download path is NOT_READY, and one with a path reports its upload state.
     */
    private String getCloudStatus(Event event) {
        if (event.isCloudComplete()) {
            return ((event.isSelected()) ? "SHARE" : "NO_SHARE");
        } else {
            if (event.getDownloadPath() == null || event.getDownloadPath().length() == 0) {
                return "NOT_READY";
            } else {
                EventProgress progress = event.getProgress();
                if (progress == null || progress.getProgressType() == null) {
                    return "PENDING";
                }
                ProgressType progressType = progress.getProgressType();
                if (progressType.equals(ProgressType.CLOUD_PENDING)) {
                    return "PENDING";
                } else if (progressType.equals(ProgressType.CLOUD_PENDING_WIFI)) {
                    return "PENDING_WIFI";
                } else if (progressType.equals(ProgressType.CLOUD_UPLOAD)) {
                    return "CLOUD_UPLOAD";
                }
                // Processing progress types, such as CAMERA_DOWNLOAD, fall through to PENDING once
                // a download path exists.
                return "PENDING";
            }
        }
    }

    // ---------------
    // Reading methods
    // ---------------

    /**
     * Read incoming JSON data and convert to the event model (fields are handled by name).
     *
     * @param jsonReader reader to read from
     * @return model data type
     */
    public Event readEvent(JsonReader jsonReader) throws IOException {
        // Fields absent from the JSON keep the values of a new Event.
        Event event = new Event();
        jsonReader.beginObject();                    // start Json serialization (read)
        while (jsonReader.hasNext()) {                                 // while there are more fields...
            switch (jsonReader.nextName()) {
                case "upload_id":                                 // ignore 'upload_id', // integer
                    // The value is read and discarded only to move the reader past it.
                    jsonReader.nextInt();
                    break;
                case "users_id":                                 // 'users_id', // integer
                    event.setUserId(jsonReader.nextInt());
                    break;
                case "video_name":
                    // The video name is stored as the download path, so an incoming "abc.mp4"
                    // becomes the path "abc.mp4".
                    event.setDownloadPath(readStringSafe(jsonReader));
                    break;
                case "thumb_name":                        // ignore 'thumb_name'
                    readStringSafe(jsonReader);
                    break;
                case "date":
                    String dateStr = readStringSafe(jsonReader);
                    Date startDate = null;
                    try {
                        // This pattern expects text like "2000-01-01T00:00:00.000Z". Text that
                        // does not parse leaves startDate null, which makes the check after the
                        // loop throw.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        startDate = sdf.parse(dateStr);
                    } catch (ParseException ignored) {
                    }
                    event.setStartDate(startDate);
                    break;
                case "latitude":                                  // 'latitude', // double
                    event.setLatitude(jsonReader.nextDouble());
                    break;
                case "longitude":                                 // 'longitude', // double
                    event.setLongitude(jsonReader.nextDouble());
                    break;
                case "location":
                    event.setTrimFileName(readStringSafe(jsonReader));
                    break;
                case "status":
                    // Only the exact text "COMPLETE" sets the flag; a null value reads as "" and
                    // gives false.
                    event.setCloudComplete(readStringSafe(jsonReader).equals("COMPLETE"));
                    break;
                case "cloud_status":
                    // Only "SHARE" marks the event selected; "NO_SHARE" and any other value give
                    // false.
                    event.setSelected(readStringSafe(jsonReader).equals("SHARE"));
                    break;
                case "trip_id":                                   // ignore 'trip_id'
                    jsonReader.nextInt();
                    break;
                case "source":
                    event.setSource(readStringSafe(jsonReader));
                    break;
                case "ssid":
                    event.setCameraId(readStringSafe(jsonReader));
                    break;
                case "title":
                    // The incoming "title" is stored as the event's address.
                    event.setAddress(readStringSafe(jsonReader));
                    break;
                default:
                    // Unknown fields are skipped whole, nested objects included, so the reader
                    // stays on the next name.
                    jsonReader.skipValue();
            }
        }// end while on fields
        jsonReader.endObject();                        // end serialization (read)
        // The start date is required; it can be null here when "date" was missing or did not
        // parse.
        if (event.getStartDate() == null) {
            throw new RuntimeException("Cant have empty start time");
        }
        return event;
    }

    // Reads a string value, consuming a non-string value and returning "" instead
    private String readStringSafe(JsonReader jsonReader) throws IOException {
        // Gson's nextString also returns numbers as text, so only null, boolean, object and array
        // values end up as "".
        String value = "";
        try {
            value = jsonReader.nextString();
        } catch (IllegalStateException e) {
            jsonReader.skipValue();
        }
        return value;
    }
}
