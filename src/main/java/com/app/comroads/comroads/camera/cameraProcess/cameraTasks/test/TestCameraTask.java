/*
 * Tests a camera's wifi credentials. It adds a temporary network config, connects to it and binds
 * the process to that network, then checks that the camera has an inserted SD card with at least
 * one file. The stages up to the network request run on the calling thread; the rest runs in
 * CameraNetworkCallback methods and finally on the app's serial executor. Between stages the
 * volatile cancelled and timedOut flags, set by cancel and timeout, are polled. After the config
 * is added, every exit path disables and removes it before calling the callback, and success is
 * reported as onSuccess(null).
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.test;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraNetworkCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.utils.AppExecutors;

import timber.log.Timber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TestCameraTask implements CameraTask2 {

    final TestCameraData data;
    final Callback<Void, Void> callback;

    /**
     * Written by cancel and timeout from other threads and read at checkpoints; volatile makes the
     * write visible to the working thread. A flag set after the last checkpoint does not stop the
     * task.
     */
    private volatile boolean cancelled = false;
    private volatile boolean timedOut = false;

    @Override
    public Object getResult() {
        // As in ConnectToCameraTask, the result is just the SSID.
        return getSsid();
    }

    public TestCameraTask(TestCameraData data, Callback<Void, Void> callback) {
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void execute() {
        Timber.d("Test camera started");
        WifiManager wifiManager = AppController.getInstance().getWifiManager();
        final String ssid = data.getSsid();
        final String password = data.getPassword();
        final CameraType type = data.getType();

        // 300: cancelled, 301: timed out
        if (isCancelled()) {
            callback.onFailure(300);
            return;
        }
        if (isTimedOut()) {
            callback.onFailure(301);
            return;
        }
        // If the SSID is already configured on the device, the test fails with 314 before adding
        // anything, so the test only ever removes a config it created itself.
        int netId = CameraWifiUtils.findNetworkId(wifiManager, ssid);
        if (netId != -1) {
            callback.onFailure(314);
            return;
        }
        // From here on, netId is the config this task created. Each failure below disables and
        // removes it: directly through WifiManager until the network request, and through
        // disconnectAndRemove after it.
        netId = wifiManager.addNetwork(CameraWifiUtils.createWifiConfiguration(ssid, password));
        if (netId == -1) {
            callback.onFailure(200);
            return;
        }
        if (isCancelled()) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(300);
            return;
        }
        if (isTimedOut()) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(301);
            return;
        }
        // Passing true disables the other configured networks, so the device tries to join this
        // one.
        if (!wifiManager.enableNetwork(netId, true)) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(202);
            return;
        }
        if (isCancelled()) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(300);
            return;
        }
        if (isTimedOut()) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(301);
            return;
        }
        // Blocks until CameraWifiUtils.waitForWifi reports the connection or gives up; a false
        // result fails the test with 313.
        if (!CameraWifiUtils.waitForWifi(wifiManager, netId)) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(313);
            return;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(202);
            return;
        }
        if (isCancelled()) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(300);
            return;
        }
        if (isTimedOut()) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            callback.onFailure(301);
            return;
        }
        // execute returns after this call, and the outcome is reported later from the callback
        // methods below.
        CameraWifiUtils.requestNetwork(ssid, connectivityManager, new CameraNetworkCallback(connectivityManager, netId, ssid) {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                if (isCancelled()) {
                    disconnectAndRemove(getCameraId());
                    callback.onFailure(300);
                    return;
                }
                if (isTimedOut()) {
                    disconnectAndRemove(getCameraId());
                    callback.onFailure(301);
                    return;
                }
                // If binding fails, the test fails with 203. If it succeeds, the camera checks run
                // on the serial executor, off the network callback thread.
                boolean bindSuccess = CameraWifiUtils.bindProcessToNetwork(connectivityManager, network);
                if (!bindSuccess) {
                    Timber.d("Bind to camera network failed");
                    disconnectAndRemove(getCameraId());
                    callback.onFailure(203);
                } else {
                    Timber.d("Bind to camera network success");
                    AppExecutors.getInstance().getSerialExecutor().execute(() -> {
                        checkCameraFiles(type);
                    });
                }
            }

            // Codes: 317 SD card removed, 318 locked, 315 empty listing, 102 I/O error. On the
            // every path the config is removed before the result is reported.
            private void checkCameraFiles(CameraType type) {
                try {
                    CameraType.SdCardStatus status = CameraWifiUtils.getCameraStatus(data.getType());
                    switch (status) {
                        case SdCardInserted:
                            break;
                        case SdCardRemoved:
                            disconnectAndRemove(getCameraId());
                            callback.onFailure(317);
                            return;
                        case SdCardLocked:
                            disconnectAndRemove(getCameraId());
                            callback.onFailure(318);
                            return;
                    }
                    // The listing uses the type parameter, which is the same data.getType() value
                    // used for the status query. The config is removed before the result is
                    // reported: a listing with one or more files is a success, and an empty one
                    // reports 315.
                    List<CameraFile> files = CameraWifiUtils.listFiles(type);
                    disconnectAndRemove(getCameraId());
                    if (files.size() > 0) {
                        callback.onSuccess(null);
                    } else {
                        callback.onFailure(315);
                    }
                } catch (IOException e) {
                    disconnectAndRemove(getCameraId());
                    callback.onFailure(102);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Losing the network at any point after it became available also fails the test
                // with 203, after the config is removed.
                disconnectAndRemove(getCameraId());
                callback.onFailure(203);
            }


            @Override
            public void onUnavailable() {
                super.onUnavailable();
                disconnectAndRemove(getCameraId());
                callback.onFailure(203);
            }
        });
    }

    /**
     * Disables and removes the camera's wifi configuration, retrying up to 30 times.
     */
    boolean disconnectAndRemove(int netId) {
        Timber.d("Disconnect and remove started");
        WifiManager wifiManager = AppController.getInstance().getWifiManager();
        boolean disconnected = false;
        boolean removed = false;
        final int maxTries = 30;
        new ArrayList<>();
        int currentTry = 0;
        // Each pass rereads the configured networks. The loop ends when both steps succeed, when
        // the SSID is gone or after 30 passes. With a 3 s sleep after each failed pass, a config
        // that cannot be removed holds the calling thread for about 90 seconds.
        while ((!disconnected || !removed) && currentTry < maxTries) {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            boolean inWifiConfiguration = false;
            for (int i = 0; i < configs.size(); i++) {
                final String s = configs.get(i).SSID;
                // WifiConfiguration.SSID is normally wrapped in double quotes, so they are
                // stripped before comparing with the plain SSID.
                if (s.replaceAll("\"", "").equals(data.getSsid())) {
                    inWifiConfiguration = true;
                    break;
                }
            }
            // A config that is already gone counts as disconnected and removed, so the method
            // returns true.
            if (!inWifiConfiguration) {
                Timber.d("SSID %s not in wifi configuration", data.getSsid());
                disconnected = true;
                removed = true;
                break;
            }
            // camNetId only decides whether to stop; disable and remove act on the netId argument.
            int camNetId = CameraWifiUtils.findNetworkId(wifiManager, data.getSsid());
            if (camNetId == -1) {
                disconnected = true;
                removed = true;
                break;
            }
            currentTry++;
            // Once disableNetwork succeeds it is not called again, and later passes retry only
            // removeNetwork. Example: disable succeeds and remove fails on pass 1, so pass 2 calls
            // only removeNetwork.
            if (!disconnected) {
                Timber.d("Disconnect attempt %d", currentTry);
                disconnected = wifiManager.disableNetwork(netId);
            }
            if (disconnected) {
                Timber.d("Remove attempt %d", currentTry);
                removed = wifiManager.removeNetwork(netId);
            }
            if (!disconnected || !removed) {
                Timber.d("Disconnect and remove failed");
                try {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
                } catch (InterruptedException exc) { Timber.d(exc);}
            }
        }
        Timber.d("Disconnect: %s  |  Remove: %s", disconnected ? "success" : "failure", removed ? "success" : "failure");
        // True when both steps succeeded or the config was found to be missing; the calls in this
        // class ignore the result.
        return disconnected && removed;
    }


    @Override
    public void cancel() {
        // Only sets the flag. The running stage notices it at its next checkpoint and reports 300.
        this.cancelled = true;
    }

    @Override
    public void timeout() {
        // Works like cancel, but the checkpoint reports 301.
        this.timedOut = true;
    }

    private boolean isCancelled() {
        return this.cancelled;
    }

    private boolean isTimedOut() {
        return this.timedOut;
    }

    public String getSsid() {
        return data.getSsid();
    }

    public static class TestCameraData {
        private String ssid;
        private String password;
        private CameraType type;

        public TestCameraData(String ssid, String password, CameraType type) {
            this.ssid = ssid;
            this.password = password;
            this.type = type;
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

        @Override
        public String toString() {
            return "TestCameraData{" +
                    "ssid='" + ssid + '\'' +
                    ", password='" + password + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "TestCameraTask{" +
                "data=" + data +
                ", callback=" + callback +
                '}';
    }
}
