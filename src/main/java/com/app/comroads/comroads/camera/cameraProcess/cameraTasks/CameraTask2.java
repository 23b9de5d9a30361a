/*
 * Defines how a camera task is started, cancelled, timed out and asked for its result, and the
 * typed callback a task uses to report start, progress, success and integer failure codes.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks;

import java.util.Date;

public interface CameraTask2 {

    void execute();

    void cancel();

    void timeout();

    Object getResult();

    default Date getStartDate() { return null; }

    interface Callback<Success, Progress> {
        boolean isSsidCurrent(String ssid);
        boolean isAborted(Date fileName);
        void onStarted(Date processing);
        void onProgress(Progress arg);
        void onSuccess(Success arg);
        void onFailure(int errorCode);
    }
}
