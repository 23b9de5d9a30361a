package com.app.comroads.comroads.domain.camera;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.wifi.WifiMonitor;

import java.util.List;

public class ConnectedNetworkFilter {

    public static void filter(final CameraConfigRepository repo, final WifiMonitor wifi) {
        repo.loadAllCamerasAsync(configs -> removeOtherCameraNetworks(wifi, configs));
    }

    /**
     * Runs once, when loadAllCamerasAsync delivers the saved cameras. Every saved camera whose
     * SSID differs from the connection's connected SSID is passed to the Wi-Fi monitor,
     * including configs with a null SSID.
     */
    private static void removeOtherCameraNetworks(WifiMonitor wifi, List<CameraConfig> configs) {
        final String current = CameraServiceConnection.getInstance().getConnectedSsid();

        for (int i = 0; i < configs.size(); i++) {
            CameraConfig config = configs.get(i);
            if (!current.equals(config.getSsid())) {
                wifi.removeConfiguredNetworks(config);
            }
        }
    }
}
