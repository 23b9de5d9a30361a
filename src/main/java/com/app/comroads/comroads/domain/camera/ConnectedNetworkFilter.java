package com.app.comroads.comroads.domain.camera;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.wifi.WifiMonitor;

import java.util.List;

public class ConnectedNetworkFilter {

    public static void filter(final CameraConfigRepository repo, final WifiMonitor wifi) {
        repo.addCameraAsync(configs -> removeCurrentSsid(wifi, configs));
    }

    /**
     * Runs on each observeCameras callback. Every saved camera whose SSID differs from the
     * connection's current status string is passed to the Wi-Fi monitor, including configs with a
     * null SSID.
     */
    private static void removeCurrentSsid(WifiMonitor wifi, List<CameraConfig> configs) {
        final String current = CameraServiceConnection.getInstance().getCurrentStatus();

        for (int i = 0; i < configs.size(); i++) {
            CameraConfig config = configs.get(i);
            if (!current.equals(config.getSsid())) {
                wifi.removeConfiguredNetworks(config);
            }
        }
    }
}
