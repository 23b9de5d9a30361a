/*
 * Prepares a dashcam reached over Wi‑Fi by syncing its clock and then starting recording, retrying
 * for up to 30 attempts. doWork runs the attempt loop on the calling thread, sleeping between
 * steps, and checks cancellation and timeout at the top of each attempt. It calls the
 * WorkFinishListener before reporting to the callback: success with null, or a failure code.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.format;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2.Callback;
import com.app.comroads.comroads.camera.dashcam.CameraType;

import timber.log.Timber;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class FormatTask extends CameraTask {
    private boolean finished = false;

    @Override
    public Object getResult() {
        // Reports the SSID as the task's result.
        return getSsid();
    }

    public static class FormatData{
        private final CameraType camera;
        private final String ssid;
        private final String password;

        public FormatData(CameraType camera, String ssid, String password) {
            this.camera = camera;
            this.ssid = ssid;
            this.password = password;
        }

        public CameraType getCamera() {
            return camera;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPassword(){
            return password;
        }
    }

    final FormatData data;
    final Callback<Void, Void> callback;

    public FormatTask(FormatData data, Callback<Void, Void> callback) {
        super(data.getSsid(), data.getPassword(), callback);
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void doWork(WorkFinishListener workFinishListener) {
        // Cancellation yields 300 and timeout 301, both before any camera command is sent.
        if(isCancelled()){
            workFinishListener.onWorkFinished();
            callback.onFailure(300);
            return;
        } else if(isTimedOut()) {
            workFinishListener.onWorkFinished();
            callback.onFailure(301);
            return;
        }

        boolean isSucceeded = false;
        // Upper bound on passes through the loop; once reached without a successful start, the
        // task fails with 303.
        int maxAttemptsCount = 30;
        int attemptsCount = 0;
        boolean isTimeDefined = false;
        // Seconds to pause after each clock-sync call; tripled, it also sets the 15 s minimum
        // retry wait.
        int notifyFeedbackCount = 5;
        Timber.d("Format started");

        String ssid = data.getSsid();
        String password = data.getPassword();
        CameraType cameraType = data.getCamera();
        AppController.getInstance().getWifiManager();
        while(!isSucceeded && attemptsCount < maxAttemptsCount){
            if(isCancelled()) {
                workFinishListener.onWorkFinished();
                callback.onFailure(300);
                return;
            } else if(isTimedOut()) {
                workFinishListener.onWorkFinished();
                callback.onFailure(301);
                return;
            }

            attemptsCount++;
            // Sync is retried on each attempt until it reports success, and the 5 s pause follows
            // every sync call, including the one that succeeds, before recording is started.
            if(!isTimeDefined){
                isTimeDefined = cameraType.syncTime();
                try {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(notifyFeedbackCount, TimeUnit.SECONDS));
                } catch (InterruptedException e1) {
                    Timber.d(e1);
                    // Restores the interrupt flag and leaves the loop; with isSucceeded still
                    // false this ends in failure 303.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Recording is tried on every attempt, even while the clock sync has not yet
            // succeeded.
            isSucceeded = cameraType.startRecording();
            if(!isSucceeded){
                // Example: attempts 1 to 7 wait 15000 ms, attempt 8 waits 16000 ms, attempt 30
                // waits 60000 ms.
                try {
                    // Waits longer with each attempt, at least 15 seconds
                    Thread.sleep(Math.max(
                            TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS) * attemptsCount,
                            TimeUnit.MILLISECONDS.convert(notifyFeedbackCount * 3, TimeUnit.SECONDS)
                    ));
                } catch (InterruptedException e1) {
                    Timber.d(e1);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Reached after a success, after the attempt limit, or after an interrupt.
        if(!isSucceeded) {
            workFinishListener.onWorkFinished();
            callback.onFailure(303);
        } else {
            workFinishListener.onWorkFinished();
            callback.onSuccess(null);
        }
    }

    public String getSsid() {
        return data.getSsid();
    }

    @Override
    public Date getStartDate() {
        // No event date applies to this task, so null is returned.
        return null;
    }

    @Override
    public String toString() {
        return "FormatTask{" +
                "data=" + data +
                ", callback=" + callback +
                '}';
    }
}
