/*
 * Keeps the CameraController's busy flag in step with one task and runs a 30-second inactivity
 * watchdog. onStarted marks the controller busy and posts this object on a Handler. Each
 * onProgress pushes the deadline back, and success or failure cancels it and clears busy. If the
 * deadline passes, run asks the controller to abort the timed-out task.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import logging.core.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class CameraTaskCallback<Success, Progress>
        implements CameraTask2.Callback<Success, Progress>, Runnable {

    protected CameraController controller;
    private final Messenger replyTo;
    /**
     * Bound to the Looper of the thread that builds the callback, so run executes on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private final long timeoutMillis = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    public CameraTaskCallback(Messenger replyTo, CameraController controller) {
        this.replyTo = replyTo;
        this.controller = controller;
    }

    public Messenger getReplyTo() {
        return replyTo;
    }

    @Override
    public boolean isSsidCurrent(String ssid) {
        return controller.isSsidCurrent(ssid);
    }

    @Override
    public boolean isAborted(Date fileName) {
        return controller.isAborted(fileName);
    }

    // Keeps at least five seconds between the controller's last idle moment and the start, then arms the timeout
    @Override
    public void onStarted(Date processing) {
        controller.setBusy(true);

        Date now = new Date();
        Date lastIdle = controller.getLastIdleDate();
        // Example: if the controller went idle 2 s ago, the difference is 2000 ms and this thread
        // sleeps 3000 ms.
        long difference = now.getTime() - lastIdle.getTime();
        long minDelay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

        if (difference < minDelay) {
            try {
                Thread.sleep(minDelay - difference);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (handler != null) {
            // The 30-second deadline starts only after the wait above.
            handler.postDelayed(this, timeoutMillis);
        }
    }

    @Override
    public void onProgress(Progress arg) {
        if (handler != null) {
            // Removing the pending post before re-posting means each progress report restarts a
            // full 30-second window.
            handler.removeCallbacks(this);
            handler.postDelayed(this, timeoutMillis);
        }
    }

    @Override
    public void onSuccess(Success arg) {
        if (handler != null) {
            handler.removeCallbacks(this);
        }

        controller.setBusy(false);
    }

    @Override
    public void onFailure(int errorCode) {
        if (handler != null) {
            handler.removeCallbacks(this);
        }

        controller.setBusy(false);
    }

    @Override
    public void run() {
        Logger.log("Task timed out");
        controller.abortTimedOut();
    }
}
