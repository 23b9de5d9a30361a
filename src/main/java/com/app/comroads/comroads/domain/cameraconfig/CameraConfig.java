/*
 * Holds one camera's SSID, password, owning user id and camera type, and treats two configs as
 * equal when their SSIDs match. New instances, including those rebuilt from the database, start
 * with health false.
 */
package com.app.comroads.comroads.domain.cameraconfig;

import com.app.comroads.comroads.camera.dashcam.CameraType;

public class CameraConfig {
    /**
     * A user id of 0 is the value createDummy uses and the value the DAO's reassignUserId later
     * moves to a real user.
     */
    private int userId;
    private String ssid;
    private String password;
    private CameraType cameraType;
    private boolean health;

    public CameraConfig(int userId, String ssid, String password, CameraType cameraType) {
        this.userId = userId;
        this.ssid = ssid;
        this.password = password;
        this.cameraType = cameraType;
        health = false;
    }

    public int getUserId() {
        return userId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public boolean isDummy() {
        return (cameraType instanceof CameraType.DummyCameraType);
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores userId, password and cameraType, so one SSID saved for two users gives
        // equal objects; ssid must be non-null or this throws NullPointerException.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CameraConfig cameraConfig = (CameraConfig) o;

        return ssid.equals(cameraConfig.ssid);
    }

    @Override
    public int hashCode() {
        // Hashes only ssid, seeded with 17 and 31, which keeps hashCode consistent with equals.
        int result = 17;

        result = 31 * result + ssid.hashCode();

        return result;
    }


    @Override
    public String toString() {
        return "CameraConfig{" +
                "userId=" + userId +
                ", ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", cameraType=" + cameraType +
                ", health=" + health +
                '}';
    }

    /**
     * Builds a placeholder config with user id 0, an empty password and a fixed SSID.
     */
    public static CameraConfig createDummy() {
        return new CameraConfig(0, "comroads dummy ssid", "", CameraType.createDummy());
    }
}
