/*
 * Immutable result of a successful camera connection, built by ConnectToCameraTask from the
 * connect request plus the values it read from the camera. ConnectTaskCallback passes it to the
 * controller's config update and takes the SSID and interval from it for the IPC reply.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection;

import com.app.comroads.comroads.camera.dashcam.CameraType;

public class ConnectSuccessData {

    private final String ssid;
    private final String password;
    private final CameraType type;
    /**
     * Holds the time offset that ConnectToCameraTask read with CameraWifiUtils.getTimeOffset.
     */
    private final long interval;
    private final int movieDuration;

    public ConnectSuccessData(String ssid, String password, CameraType type, long interval, int movieDuration) {
        this.ssid = ssid;
        this.password = password;
        this.type = type;
        this.interval = interval;
        this.movieDuration = movieDuration;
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

    public long getInterval() {
        return interval;
    }

    public int getMovieDuration() {
        return movieDuration;
    }

    /**
     * Leaves out the password, so log lines built from it carry only the SSID, type and timing
     * values.
     */
    @Override
    public String toString() {
        return "ConnectSuccessData{" +
                "ssid='" + ssid + '\'' +
                ", interval=" + interval +
                ", movieDuration=" + movieDuration +
                ", type=" + type +
                '}';
    }
}
