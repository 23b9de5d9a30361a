/*
 * Waits up to 10 seconds for the system to report a camera network, and looks one up by hand if no
 * report comes in time. The constructor arms a timeout on the main looper. The first of
 * onAvailable, onLost or onUnavailable to arrive sets the shared handled flag, cancels that
 * timeout and unregisters this callback. If the timeout fires first, run claims the flag,
 * unregisters, and searches the existing networks by SSID on the serial executor. It then calls
 * onAvailable or onUnavailable itself, so the same completion steps run either way.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.app.comroads.comroads.utils.AppExecutors;
import logging.core.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraNetworkCallback extends ConnectivityManager.NetworkCallback implements Runnable {
    private final int cameraId;
    private final ConnectivityManager connectivityManager;
    private final String ssid;
    private final Handler timeoutHandler;
    /**
     * Set by every completion path. run uses getAndSet, so the manual lookup is skipped when a
     * system callback has already set the flag.
     */
    private AtomicBoolean handled = new AtomicBoolean(false);

    public CameraNetworkCallback(ConnectivityManager connectivityManager, int cameraId, String ssid) {
        this.cameraId = cameraId;
        this.connectivityManager = connectivityManager;
        this.ssid = ssid;
        timeoutHandler = new Handler(Looper.getMainLooper());
        // The 10 second window starts when the object is built, not when it is registered with
        // ConnectivityManager.
        timeoutHandler.postDelayed(this, TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
    }

    public int getCameraId() {
        return cameraId;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        Logger.log("onAvailable");

        handled.set(true);
        timeoutHandler.removeCallbacks(this);
        try {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
            // registered. That happens, for example, on a second completion call or after run has
            // already unregistered it, and it is ignored here.
            connectivityManager.unregisterNetworkCallback(this);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);

        Logger.log("onLost");

        handled.set(true);
        timeoutHandler.removeCallbacks(this);
        try {
            connectivityManager.unregisterNetworkCallback(this);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();

        Logger.log("onUnavailable");

        handled.set(true);
        timeoutHandler.removeCallbacks(this);
        try {
            connectivityManager.unregisterNetworkCallback(this);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    @Override
    public void run() {
        Logger.log("Get network timeout");

        // getAndSet reads and sets the flag in one atomic step, so a completion callback on
        // another thread cannot slip in between the check and the set.
        if (!handled.getAndSet(true)) {
            try {
                connectivityManager.unregisterNetworkCallback(this);
            } catch (IllegalArgumentException e) {
                // not registered
            }

            // The network scan is handed to the serial executor so it does not run on the main
            // looper that delivers this timeout.
            AppExecutors.getInstance().getSerialExecutor().execute(this::findNetworkManually);
        }
    }

    private void findNetworkManually() {
        Logger.log("Manually finding camera network using deprecated API");
        // findCameraNetwork may return a Wi-Fi network whose SSID does not match when no exact
        // match exists. Only null counts as failure here.
        Network network = CameraWifiUtils.findCameraNetwork(ssid, connectivityManager);
        if (network == null) {
            Logger.log("Manual find network failed");
            onUnavailable();
        } else {
            Logger.log("Manual find network success");
            onAvailable(network);
        }
    }
}
