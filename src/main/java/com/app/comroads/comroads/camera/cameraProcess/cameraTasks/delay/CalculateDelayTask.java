/*
 * Works out how many seconds to wait for an event, starting from its start date and a movie
 * duration, and reports the pair (start date, wait seconds) through the callback. The wait is the
 * time still left in the movie plus a margin. Which formula applies depends on whether the newest
 * camera file date can be read. Stop and cancel checks run at the start, before the file listing
 * and at the end. Every exit calls listener.onWorkFinished before the callback, with code 300 when
 * shouldStop is true and 301 when isCancelled is true. CalculateDelayData carries the fixed
 * inputs.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.delay;

import android.util.Pair;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import logging.core.Logger;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class CalculateDelayTask extends CameraTask {
    private final CalculateDelayData data;
    /**
     * Kept here with its concrete type, since the base class receives the same callback only
     * through its constructor.
     */
    private final CameraTask2.Callback<Pair<Date, Integer>, Void> callback;

    public CalculateDelayTask(CalculateDelayData data, CameraTask2.Callback<Pair<Date, Integer>, Void> callback) {
        super(data.getSsid(), data.getPassword(), callback);

        this.data = data;
        this.callback = callback;
    }

    @Override
    public void doWork(WorkFinishListener listener) {
        if (shouldStop(callback)) {
            listener.onWorkFinished();
            callback.onFailure(300);
            return;
        }
        if (isCancelled()) {
            listener.onWorkFinished();
            callback.onFailure(301);
            return;
        }

        Date startDate = data.getStartDate();
        int duration = getDuration();
        // Example: a duration of 60 s with 20 s elapsed since the start gives an expected 73000
        // ms, elapsed 20000 ms and a remaining delay of 53000 ms.
        long expectedDurationMs = TimeUnit.MILLISECONDS.convert( duration + 13, TimeUnit.SECONDS);
        long elapsedMs = new Date().getTime() - startDate.getTime();
        long movieDelayMs = expectedDurationMs - elapsedMs;

        int waitTimeSec = 0;

        // When the expected time has already passed, waitTimeSec stays 0 and success is reported
        // immediately.
        if (movieDelayMs > 0) {
            if (shouldStop(callback)) {
                listener.onWorkFinished();
                callback.onFailure(300);
                return;
            }
            if (isCancelled()) {
                listener.onWorkFinished();
                callback.onFailure(301);
                return;
            }

            Date lastFileDate = null;

            // The file listing can retry for many seconds. An IOException is logged and handled
            // like a missing date.
            try {
                lastFileDate = CameraWifiUtils.getLatestFileDate(data.getCameraType());
            } catch (IOException e) {
                Logger.log(e);
            }

            if (lastFileDate != null) {

                long lastFileTime = lastFileDate.getTime();

                // Uses the bare duration without the 13 s margin. With 60 s and 20 s elapsed this
                // gives 40000 ms, above 16000, so the wait is 40 + 3 = 43 s. With 50 s elapsed it
                // gives 10000 ms, so the wait falls back to 73000 - 50000 = 23 s.
                long movieDelayMsCalculated = TimeUnit.MILLISECONDS.convert(duration, TimeUnit.SECONDS) - elapsedMs;
                if (movieDelayMsCalculated > TimeUnit.MILLISECONDS.convert(16, TimeUnit.SECONDS)) {
                    // more than 16 seconds of the movie remain: wait for them plus a 3 second margin
                    waitTimeSec = (int) TimeUnit.SECONDS.convert(movieDelayMsCalculated, TimeUnit.MILLISECONDS) + 3;
                } else {
                    waitTimeSec = (int) TimeUnit.SECONDS.convert(movieDelayMs, TimeUnit.MILLISECONDS);
                }
            } else {
                waitTimeSec = (int) TimeUnit.SECONDS.convert(movieDelayMs, TimeUnit.MILLISECONDS);
            }
        }

        // The task is reported finished first, then stop and cancel are checked again, because the
        // listing may have taken long enough for either to change.
        listener.onWorkFinished();
        if (shouldStop(callback)) {
            callback.onFailure(300);
        } else if (isCancelled()) {
            callback.onFailure(301);
        } else {
            callback.onSuccess(Pair.create(startDate, waitTimeSec));
        }
    }

    @Override
    public Object getResult() {
        return getDate();
    }

    @Override
    public Date getStartDate() {
        return data.getStartDate();
    }

    public Date getDate() {
        return data.getStartDate();
    }

    @Override
    public String toString() {
        return "CalculateDelayTask{" +
                "data=" + data +
                ", callback=" + callback +
                '}';
    }

    /**
     * Any duration below 60 s is replaced by the camera type's segment duration; if that is also
     * below 60, 180 s is used. Example: 0 becomes 180 when the segment duration is 30.
     */
    private int getDuration() {
        int duration = data.getMovieDuration();

        if (duration < 60) {
            duration = data.getCameraType().getSegmentDuration();
        }
        if (duration < 60) {
            duration = (int) TimeUnit.SECONDS.convert(3, TimeUnit.MINUTES);
        }
        return duration;
    }

    private boolean shouldStop(CameraTask2.Callback callback) {
        // True when the task is cancelled or when the callback reports the event with this start
        // date as aborted.
        return super.isCancelled() || callback.isAborted(data.getStartDate());
    }

    /**
     * Fixed inputs for one delay calculation; only the start date, camera type and duration are
     * read by doWork.
     */
    public static class CalculateDelayData {
        private final CameraType cameraType;
        private final Date startDate;
        private final String ssid;
        private final String password;
        private final int movieDuration;

        public CalculateDelayData(String ssid, String password, CameraType cameraType, Date startDate, int duration) {
            this.ssid = ssid;
            this.password = password;
            this.cameraType = cameraType;
            this.startDate = startDate;
            this.movieDuration = duration;
        }

        public Date getStartDate() {
            return startDate;
        }

        public CameraType getCameraType() {
            return cameraType;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPassword() {
            return password;
        }

        public int getMovieDuration() {
            return movieDuration;
        }

        @Override
        public String toString() {
            return "CalculateDelayData{" +
                    "ssid='" + ssid + '\'' +
                    ", password='" + password + '\'' +
                    ", type=" + cameraType +
                    ", startDate=" + startDate +
                    ", movieDuration=" + movieDuration +
                    '}';
        }
    }
}
