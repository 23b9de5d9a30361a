/*
 * Connects the device to a camera's Wi-Fi network, runs a subclass's work over that network, then
 * disconnects and forgets the network. execute either finds a saved configuration for the SSID or
 * adds one, enables it, and waits for it to associate. It then requests the network from
 * ConnectivityManager, and when the network becomes available it binds the process to it and hands
 * doWork to the serial executor. Between steps it checks cancel and timeout flags that other
 * threads set. All reports go through RetryCallback, which re-runs execute after a failure before
 * passing the failure on.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.utils.AppExecutors;
import logging.core.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class CameraTask implements CameraTask2 {
    private final WifiManager wifiManager;
    private final String ssid;
    private final String password;
    /**
     * Always the RetryCallback wrapper and never the raw delegate. It is package-private, so
     * subclasses in this package can report progress and success through it, and those reports
     * pass straight through.
     */
    final Callback callback;
    /**
     * Volatile because cancel() and timeout() can run on another thread while execute is running.
     * Neither flag is ever reset, so each later attempt on this instance fails at its first check.
     */
    private volatile boolean cancelled = false;
    private volatile boolean timedOut = false;
    /**
     * Stays 0 until the first successful enable, so a removal before then finds a huge difference
     * and skips the ten-second wait. It is not cleared between retries.
     */
    private long lastEnableTime = 0;

    public CameraTask(String ssid, String password, Callback delegate) {
        this.ssid = ssid;
        this.password = password;
        this.wifiManager = AppController.getInstance().getWifiManager();

        // Passing this lets a retry re-run the same instance, with the same flags and the same
        // lastEnableTime.
        this.callback = new RetryCallback(delegate, this);
    }

    @Override
    public void execute() {

        // These checks run before onStarted, so a task that is already cancelled or timed out
        // fails without ever reporting a start.
        if (isCancelled()) {
            callback.onFailure(300);
            return;
        }

        if (isTimedOut()) {
            callback.onFailure(301);
            return;
        }

        callback.onStarted(getStartDate());

        // -1 is treated as "no saved configuration for this SSID".
        int networkId = CameraWifiUtils.findNetworkId(wifiManager, this.ssid);

        if (networkId == -1) {

            Logger.log("Camera with ssid %s not configured manually adding", this.ssid);

            if (isCancelled()) {
                callback.onFailure(300);
                return;
            }

            if (isTimedOut()) {
                callback.onFailure(301);
                return;
            }

            WifiConfiguration conf = CameraWifiUtils.createWifiConfiguration(this.ssid, this.password);
            // WifiManager.addNetwork returns -1 when the add fails, which the next check catches.
            networkId = wifiManager.addNetwork(conf);
        }

        // Code 200 is reported without disconnectAndRemove, because there is no network id to
        // clean up.
        if (networkId == -1) {
            Logger.log("Manual add of camera with ssid %s failed", this.ssid);
            callback.onFailure(200);
            return;
        } else {
            Logger.log("Manual add of camera with ssid %s success", this.ssid);
        }

        // From here on a network id exists in WifiManager, so every exit removes it before
        // reporting failure, even when the configuration existed before this task ran.
        if (isCancelled()) {
            disconnectAndRemove(networkId);
            callback.onFailure(300);
            return;
        }

        if (isTimedOut()) {
            disconnectAndRemove(networkId);
            callback.onFailure(301);
            return;
        }

        // A failed enable and a failed wait at 111 both report 202.
        if (!wifiManager.enableNetwork(networkId, true)) {
            Logger.log("Enable camera network failed");
            disconnectAndRemove(networkId);
            callback.onFailure(202);
            return;
        }

        // Recorded only after a successful enable, for the minimum delay in disconnectAndRemove.
        lastEnableTime = new Date().getTime();
        Logger.log("Enable camera network success");

        if (isCancelled()) {
            disconnectAndRemove(networkId);
            callback.onFailure(300);
            return;
        }

        if (isTimedOut()) {
            disconnectAndRemove(networkId);
            callback.onFailure(301);
            return;
        }

        if (!CameraWifiUtils.waitForWifi(wifiManager, networkId)) {
            Logger.log("Camera wifi negotiation failed");
            disconnectAndRemove(networkId);
            callback.onFailure(202);
            return;
        }

        Logger.log("Camera wifi negotiation success");

        final ConnectivityManager connectivityManager = (ConnectivityManager)
                AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getSystemService can return null; this path also reports 202.
        if (connectivityManager == null) {
            Logger.log("Could not get connectivity manager");
            disconnectAndRemove(networkId);
            callback.onFailure(202);
            return;
        }

        Logger.log("Got connectivity manager");

        if (isCancelled()) {
            disconnectAndRemove(networkId);
            callback.onFailure(300);
            return;
        }

        if (isTimedOut()) {
            disconnectAndRemove(networkId);
            callback.onFailure(301);
            return;
        }

        // This local named callback shadows the field, so the inner methods reach the retry
        // wrapper through CameraTask.this.callback.
        CameraNetworkCallback callback = new CameraNetworkCallback(connectivityManager, networkId, ssid) {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                Logger.log("Found camera network");

                if (isCancelled()) {
                    disconnectAndRemove(getCameraId());
                    CameraTask.this.callback.onFailure(300);
                    return;
                }

                if (isTimedOut()) {
                    disconnectAndRemove(getCameraId());
                    CameraTask.this.callback.onFailure(301);
                    return;
                }

                // A failed bind, a lost network and an unavailable network all report 203.
                if (!CameraWifiUtils.bindProcessToNetwork(connectivityManager, network)) {
                    Logger.log("Bind to camera network failed");
                    disconnectAndRemove(getCameraId());
                    CameraTask.this.callback.onFailure(203);
                    return;
                }

                Logger.log("Bind to camera network success");

                // The work runs on the app's serial executor instead of the network callback's
                // thread.
                AppExecutors.getInstance().getSerialExecutor().execute(() -> scheduleDoWork(connectivityManager));
            }


            private void scheduleDoWork(ConnectivityManager manager) {
                // The subclass signals completion through this listener. Success is reported, if
                // at all, by the subclass, not here.
                CameraTask.this.doWork(() -> onChildWorkFinished(manager));
            }

            // Unbinds the process from the camera network and forgets the network
            private void onChildWorkFinished(ConnectivityManager manager) {
                Logger.log("Child doWork finished");
                CameraWifiUtils.bindProcessToNetwork(manager, null);
                disconnectAndRemove(getCameraId());
            }

            // Also fires if the network drops while doWork is running. The 203 failure then makes
            // RetryCallback re-run execute from the start.
            @Override
            public void onLost(Network network) {
                super.onLost(network);

                Logger.log("Could not find camera network");
                disconnectAndRemove(getCameraId());
                CameraTask.this.callback.onFailure(203);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();

                Logger.log("Could not find camera network");

                disconnectAndRemove(getCameraId());
                CameraTask.this.callback.onFailure(203);
            }


        };

        // Results arrive only through the callback methods above. execute returns right after the
        // request.
        CameraWifiUtils.requestNetwork(ssid, connectivityManager, callback);
    }

    // Waits until at least ten seconds have passed since the network was enabled, then tries up to 30 times
    boolean disconnectAndRemove(int networkId) {

        // Example: if the network was enabled 4 s ago, the difference is 4000 ms and the method
        // sleeps 6000 ms.
        long difference = new Date().getTime() - lastEnableTime;
        long minDelay = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

        if (difference < minDelay) {
            try {
                Thread.sleep(minDelay - difference);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and removal goes ahead early.
                Logger.log(e);
            }
        }

        boolean disconnect = false;
        boolean remove = false;
        int counter = 0;

        Logger.log("Disconnect and remove started");

        // Ends when both steps have succeeded or after 30 counted attempts, whichever comes first.
        while ((!disconnect || !remove) && counter < 30) {

            // If the SSID is no longer configured at all, both steps count as done.
            if (CameraWifiUtils.findNetworkId(wifiManager, this.ssid) == -1) {
                Logger.log("Camera not found in wifimanager");
                remove = disconnect = true;
                break;
            }

            counter++;

            if (!disconnect) {
                Logger.log("Disconnect attempt %d", counter);
                // Disabling is attempted only until it succeeds once.
                disconnect = wifiManager.disableNetwork(networkId);
            }

            // Removal is tried on every pass. A successful removal also counts as disconnected,
            // since a removed network cannot stay enabled.
            remove = wifiManager.removeNetwork(networkId);

            if (remove) {
                disconnect = true;
            }

            if (!disconnect || !remove) {
                Logger.log("Disconnect and remove failed");
                try {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    Logger.log(e);
                }
            }
        }

        Logger.log("Disconnect: %s  |  Remove: %s",
                (disconnect ? "success" : "failure"),
                (remove ? "success" : "failure"));

        // Every call in this class ignores the result.
        return disconnect && remove;
    }

    @Override
    public void cancel() {
        // Only flags the task. execute notices it at its next check, and a running doWork is not
        // interrupted here.
        cancelled = true;
    }

    @Override
    public void timeout() {
        timedOut = true;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Passed to onStarted on every attempt, including retries.
     */
    public abstract Date getStartDate();

    /**
     * The unbind and removal in onChildWorkFinished run only when the subclass calls this
     * listener.
     */
    protected abstract void doWork(WorkFinishListener workFinishListener);

    public interface WorkFinishListener {
        void onWorkFinished();
    }

    private static class RetryCallback implements Callback {

        private final Callback delegate;
        private final CameraTask2 task;
        /**
         * Counts retries for this task instance across all of its execute calls. It is never
         * reset.
         */
        private int attempts = 0;

        public RetryCallback(Callback delegate, CameraTask2 task) {
            this.delegate = delegate;
            this.task = task;
        }


        @Override
        public boolean isSsidCurrent(String ssid) {
            return delegate.isSsidCurrent(ssid);
        }

        @Override
        public boolean isAborted(Date fileName) {
            return delegate.isAborted(fileName);
        }

        @Override
        public void onStarted(Date processing) {
            delegate.onStarted(processing);
        }

        @Override
        public void onProgress(Object arg) {
            delegate.onProgress(arg);
        }

        @Override
        public void onSuccess(Object arg) {
            delegate.onSuccess(arg);
        }

        // Re-runs the task up to three times, except when it was cancelled (300)
        @Override
        public void onFailure(int errorCode) {
            // Timeouts (301) are retried too. Each retry fails again at the first check until the
            // count reaches 3, and then 301 reaches the delegate. Up to four executes can run in
            // total.
            if (attempts < 3 && errorCode != 300) {
                attempts++;
                try {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    Logger.log(e);
                }
                // Runs on the thread that reported the failure, nested inside the failed execute
                // call, after a 3 s sleep.
                task.execute();
            } else {
                delegate.onFailure(errorCode);
            }
        }
    }
}
