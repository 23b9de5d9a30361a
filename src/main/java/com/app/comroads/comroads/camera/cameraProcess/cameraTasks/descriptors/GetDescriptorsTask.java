/*
 * Lists the files on a Wi‑Fi dashcam and turns those that cover a recorded event into clip
 * descriptors for download. doWork checks for cancellation and timeout, fetches the file list
 * through CameraWifiUtils for the camera type in GetDescriptorsData, then hands it to
 * buildEventDescriptors, which cuts an offset and duration out of each matching file. Every exit
 * path calls the WorkFinishListener first and then exactly one of the callback's onSuccess or
 * onFailure, each failure carrying a numeric code. The event start date in the data serves as the
 * task's result and start date, and the callback is asked with it whether the event was aborted.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.descriptors;

import android.util.Pair;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2.Callback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.utils.DateRangeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GetDescriptorsTask extends CameraTask {
    /**
     * Held with its full generic type so doWork can report the date and descriptor list pair
     * without casting; the same object is also handed to the superclass.
     */
    private final Callback<Pair<Date, List<ClipDescriptor>>, Void> callback;
    private final GetDescriptorsData data;

    /**
     * Reports the event start date as the task's result; the descriptors themselves only reach the
     * callback.
     */
    @Override
    public Object getResult() {
        return getEventStartDate();
    }

    /**
     * Immutable inputs: Wi‑Fi credentials passed to the superclass, the camera type that selects
     * the listing call and event file extension, the event start date that anchors the time
     * window, and the user id stamped on every descriptor.
     */
    public static class GetDescriptorsData {
        private final String ssid;
        private final String password;
        private final CameraType type;
        private final Date eventStartDate;
        private final int userId;


        public GetDescriptorsData(int userId, String ssid, String password, CameraType type, Date eventStartDate) {
            this.userId = userId;
            this.ssid = ssid;
            this.password = password;
            this.type = type;
            this.eventStartDate = eventStartDate;
        }

        public Date getEventStartDate() {
            return eventStartDate;
        }

        public String getSsid() {
            return ssid;
        }

        public CameraType getType(){
            return type;
        }

        public String getPassword() {
            return password;
        }

        public int getUserId() {
            return userId;
        }

        @Override
        public String toString() {
            return "GetDescriptorsData{" +
                    "userId=" + userId + "'" +
                    ", ssid='" + ssid + '\'' +
                    ", password='" + password + '\'' +
                    ", type=" + type +
                    ", eventStartDate=" + eventStartDate +
                    '}';
        }
    }

    public GetDescriptorsTask(GetDescriptorsData data, Callback<Pair<Date, List<ClipDescriptor>>, Void> callback) {
        super(data.getSsid(), data.getPassword(), callback);
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void doWork(WorkFinishListener workFinishListener) {
        // Checked before the listing so a cancelled or aborted event never contacts the camera;
        // abort gives code 300, timeout 301.
        if(shouldAbort(callback)) {
            workFinishListener.onWorkFinished();
            callback.onFailure(300);
            return;
        } else if(isTimedOut()) {
            workFinishListener.onWorkFinished();
            callback.onFailure(301);
            return;
        }

        List<CameraFile> cameraFilesList;
        try {
            // An IOException is reported as 102, a code the descriptors callback answers with a
            // disconnect.
            cameraFilesList = CameraWifiUtils.listFiles(data.getType());
        } catch (IOException e) {
            workFinishListener.onWorkFinished();
            callback.onFailure(102);
            return;
        }

        // A null or empty listing falls through to failure 311.
        if(cameraFilesList != null && cameraFilesList.size() != 0) {
            // Repeated after the listing, since cancellation or timeout can arrive while it runs.
            if(shouldAbort(callback)) {
                workFinishListener.onWorkFinished();
                callback.onFailure(300);
                return;
            } else if(isTimedOut()) {
                workFinishListener.onWorkFinished();
                callback.onFailure(301);
                return;
            }

            Date minDate = data.getEventStartDate();
            List<ClipDescriptor> eventDescriptors = buildEventDescriptors(minDate, cameraFilesList, data.getType());

            // Files were listed but none matched the extension and window, reported as 312.
            if(eventDescriptors.size() == 0){
                workFinishListener.onWorkFinished();
                callback.onFailure(312);
            } else {
                workFinishListener.onWorkFinished();
                // Abort is tested once more after the work is marked finished, so an event aborted
                // during descriptor building gets 300 instead of a result.
                if(!shouldAbort(callback)) {
                    callback.onSuccess(Pair.create(minDate, eventDescriptors));
                } else {
                    callback.onFailure(300);
                }
            }

        } else {
            workFinishListener.onWorkFinished();
            callback.onFailure(311);
        }
    }

    public Date getEventStartDate() {
        return data.getEventStartDate();
    }

    @Override
    public Date getStartDate() {
        return data.getEventStartDate();
    }

    // Collects the clips of the files that overlap the span starting 17 seconds before the event,
    // 30 seconds of footage at most.
    private List<ClipDescriptor> buildEventDescriptors(Date baseDate, List<CameraFile> cameraFiles, CameraType cameraType) {
        List<ClipDescriptor> descriptors = new ArrayList<>();
        // Sorts the caller's list in place by CameraFile's natural order, so clips are emitted and
        // numbered in that order.
        Collections.sort(cameraFiles);

        long baseStartDateMillis = baseDate.getTime();
        // Gap below which a file starting before the window is read from its beginning, and a file
        // ending after the window is not treated as the last one.
        long maxRecoveryTimeMillis = TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS);
        long eventStartDateMillis = baseStartDateMillis - TimeUnit.MILLISECONDS.convert(17, TimeUnit.SECONDS);
        // Remaining footage budget; each kept clip subtracts its length, and the loop stops once
        // the budget reaches zero or below.
        long maxEventLengthSoFarMillis = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
        long eventEndDateMillis = eventStartDateMillis + maxEventLengthSoFarMillis;

        boolean finished = false;
        for(int i = 0; !finished && i < cameraFiles.size(); i++) {
            if(maxEventLengthSoFarMillis <= 0) break;
            CameraFile cameraFile = cameraFiles.get(i);
            // Only files whose path ends with the camera type's event extension are candidates.
            if(!cameraFile.getPath().endsWith(cameraType.getEventExtension())) continue;

            // Throughout this loop the modified date acts as the file's start and the created date
            // as its end.
            if(!DateRangeUtils.isOverlapping(cameraFile.getModifiedDate(), cameraFile.getCreatedDate(),
                    eventStartDateMillis, eventEndDateMillis)) continue;

            // Offset into the file where the window begins, kept only when the file started more
            // than 2 s earlier. Example: window start T-17000 ms and a file modified at T-20000 ms
            // give 3000; a file modified at T-18000 ms gives 0.
            long offset = (eventStartDateMillis - cameraFile.getModifiedDate().getTime() > maxRecoveryTimeMillis ?
                    eventStartDateMillis - cameraFile.getModifiedDate().getTime() : 0);
            // Clip end position in milliseconds, capped by the file's sequence length in seconds
            // and by the remaining budget shifted by the offset; sequence 60, budget 30000 and
            // offset 3000 give 33000.
            long duration = Math.min(TimeUnit.MILLISECONDS.convert(cameraFile.getSequence(), TimeUnit.SECONDS),
                    maxEventLengthSoFarMillis + offset);

            // A file ending more than 2 s past the window end is the last one: its clip is cut at
            // the window end and the loop stops. With that file modified at T-20000 ms and window
            // end T+13000 ms, duration becomes min(33000, 60000) = 33000.
            if(cameraFile.getCreatedDate().getTime() - eventEndDateMillis > maxRecoveryTimeMillis){
                duration = Math.min(
                        eventEndDateMillis - cameraFile.getModifiedDate().getTime(),
                        TimeUnit.MILLISECONDS.convert(cameraFile.getSequence(), TimeUnit.SECONDS));
                finished = true;
            }

            // Output names run downloadedfile1.mp4, downloadedfile2.mp4 in list order; every clip
            // but the final cut one gets 2000 ms of padding, and each descriptor carries the base
            // event date rather than the window start.
            descriptors.add(new ClipDescriptor(
                    data.getUserId(),
                    new Date(baseStartDateMillis),
                    cameraFile.getPath(),
                    String.format("downloadedfile%s.mp4", descriptors.size() + 1),
                    offset,
                    duration + (finished ? 0 : 2000),
                    cameraFile.getSizeMb()));

            // Subtracting the offset charges only footage inside the window: 33000 - 3000 charges
            // 30000 ms, exhausting a fresh budget.
            long realDuration = duration - offset;
            maxEventLengthSoFarMillis -= realDuration;
        }

        return descriptors;
    }

    @Override
    public String toString() {
        return "GetDescriptorsTask{" +
                "data=" + data +
                ", callback=" + callback +
                '}';
    }

    /**
     * True when the task itself is cancelled or the callback reports this event's start date as
     * aborted.
     */
    private boolean shouldAbort(Callback<Pair<Date, List<ClipDescriptor>>, Void> callback){
        return super.isCancelled() || callback.isAborted(data.getEventStartDate());
    }
}
