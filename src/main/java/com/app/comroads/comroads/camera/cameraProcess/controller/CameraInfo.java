/*
 * Holds the connected camera's settings (SSID, password, type, interval, movie duration), a
 * mutable busy flag and the time the camera last became idle. CameraController replaces the whole
 * object on connect or disconnect, so the busy state and idle time reset along with it.
 */
package com.app.comroads.comroads.camera.cameraProcess.controller;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection.ConnectSuccessData;
import com.app.comroads.comroads.camera.dashcam.CameraType;

import java.util.Date;

public class CameraInfo {
    private final String ssid;
    private final String password;
    private final CameraType type;
    private final long interval;
    private final int movieDuration;
    /**
     * The field is boxed, but every constructor call passes a primitive, so getBusy never unboxes
     * null.
     */
    private Boolean busy;
    /**
     * Starts at the epoch, 0 ms, and keeps that value until the first setBusy(false).
     */
    private Date lastIdleDate = new Date(0);

    private CameraInfo(String ssid, String password, CameraType type, long interval, int movieDuration, boolean busy) {
        this.ssid = ssid;
        this.password = password;
        this.type = type;
        this.interval = interval;
        this.movieDuration = movieDuration;
        this.busy = busy;
    }

    /**
     * A null SSID marks the no-camera state, and CameraController's connected-camera checks read
     * it that way.
     */
    public static CameraInfo createEmpty() {
        return new CameraInfo(null, null, null, 0, 0, false);
    }

    public static CameraInfo fromConfig(ConnectSuccessData config) {
        return new CameraInfo(
                config.getSsid(),
                config.getPassword(),
                config.getType(),
                config.getInterval(),
                config.getMovieDuration(),
                false);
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

    public int getMovieDuration() {
        return movieDuration;
    }

    /**
     * Only the change to idle updates lastIdleDate, to the current time; setting busy keeps the
     * old value.
     */
    public void setBusy(boolean value) {
        busy = value;
        if (!value) {
            lastIdleDate = new Date();
        }
    }

    public boolean getBusy() {
        return busy;
    }

    public Date getLastIdleDate() {
        return lastIdleDate;
    }

    @Override
    public String toString() {
        return "CameraInfo{" +
                "ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", type=" + type +
                ", interval=" + interval +
                ", movieDuration=" + movieDuration +
                ", busy=" + busy +
                '}';
    }
}
