/*
 * Connects to a camera by querying it over wifi. It checks the SD card status, reads the camera's
 * time offset, takes the segment duration from the camera type and reports a ConnectSuccessData.
 * I/O errors are retried, up to three attempts five seconds apart. A locked or removed card, a
 * future camera date or a third I/O failure ends the task with a failure code. On every exit
 * listener.onWorkFinished runs before the callback.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.dashcam.CameraType;

import timber.log.Timber;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class ConnectToCameraTask extends CameraTask {
    final ConnectToCameraData data;
    final CameraTask2.Callback<ConnectSuccessData, Void> callback;

    @Override
    public Object getResult() {
        // The result is only the SSID; the connection data goes to the callback instead.
        return getSsid();
    }

    public ConnectToCameraTask(ConnectToCameraData connectData, CameraTask2.Callback<ConnectSuccessData, Void> callback) {
        // The callback is handed to the base task and also kept here so that doWork can report
        // through it.
        super(connectData.getSsid(), connectData.getPassword(), callback);
        this.data = connectData;
        this.callback = callback;
    }

    @Override
    protected void doWork(final WorkFinishListener listener) {
        Timber.d("Connect to camera started");

        final int maxTries = 3;
        int attempts = 0;

        // -1 marks a value that has not been read yet; once filled, each value is kept across
        // retries.
        long timeOffset = -1;
        int movieDuration = -1;

        // check for sd card status
        boolean statusChecked = false;

        // The loop only repeats after an IOException. A pass that gets through the try always
        // reports success and returns, even if a value is still -1.
        while (timeOffset == -1 || movieDuration == -1) {
            try {
                CameraType.SdCardStatus status;

                // Once the card has been seen as inserted, retries skip the status query. Example:
                // the status is fine, getTimeOffset throws IOException, and after a 5 s wait the
                // next pass calls only getTimeOffset.
                if (!statusChecked) {
                    status = CameraWifiUtils.getCameraStatus(data.getType());
                    switch (status) {
                        case SdCardInserted:
                            statusChecked = true;
                            break;
                        case SdCardLocked:
                            listener.onWorkFinished();
                            callback.onFailure(318);
                            return;
                        case SdCardRemoved:
                            listener.onWorkFinished();
                            callback.onFailure(317);
                            return;
                    }
                }
                if (timeOffset == -1) {
                    timeOffset = CameraWifiUtils.getTimeOffset(data.getType());
                }
                if (movieDuration == -1) {
                    movieDuration = data.getType().getSegmentDuration();
                }
                listener.onWorkFinished();
                callback.onSuccess(new ConnectSuccessData(data.getSsid(), data.getPassword(), data.getType(), timeOffset, movieDuration));
                return;
            } catch (CameraFutureDateException e) {
                listener.onWorkFinished();
                callback.onFailure(302);
                return;
            } catch (IOException e) {
                // attempts counts failed passes. Failures 1 and 2 wait 5 seconds and loop; the
                // third reports 102 without waiting.
                attempts++;
                if (attempts >= maxTries) {
                    listener.onWorkFinished();
                    callback.onFailure(102);
                    return;
                }
                try {
                    // An interrupt during the wait is only logged, and the next attempt starts at
                    // once.
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
                } catch (InterruptedException inter) { Timber.d(inter);}
            }
        }
    }

    public static class ConnectToCameraData {
        private String ssid;
        private String password;
        private CameraType type;
        private long messageIndex;

        public ConnectToCameraData(String ssid, String password, CameraType type, long messageIndex) {
            this.ssid = ssid;
            this.password = password;
            this.type = type;
            this.messageIndex = messageIndex;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPassword() {
            return password;
        }

        public CameraType getType() {
            return type;
        }

        public long getMessageIndex() {
            return messageIndex;
        }

        @Override
        public String toString() {
            return "ConnectToCameraData{" +
                    "ssid='" + ssid + '\'' +
                    ", password='" + password + '\'' +
                    ", type=" + type +
                    ", messageIndex=" + messageIndex +
                    '}';
        }
    }

    public String getSsid() {
        return data.getSsid();
    }

    @Override
    public String toString() {
        return "ConnectToCameraTask{" +
                ", data=" + data +
                ", callback=" + callback +
                "}";
    }

    @Override
    public Date getStartDate() {
        // This task has no start date and always returns null.
        return null;
    }
}
