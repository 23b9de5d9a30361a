/*
 * An immutable value that pairs a Wi-Fi SSID with a password and a camera type; each constructor
 * fills in whatever the caller leaves out.
 */
package com.app.comroads.comroads.ui.screens.addCamera;

import com.app.comroads.comroads.camera.CameraTypes;
import com.app.comroads.comroads.camera.dashcam.CameraType;

public class AddCameraAttempt {
    public final String ssid;
    public final String password;
    public final CameraType cameraType;

    public AddCameraAttempt(String ssid) {
        this.ssid = ssid;
        // With no type given, the type is built from the SSID by CameraTypes.createCamera, and the
        // password is taken from that type.
        this.cameraType = CameraTypes.createCamera(ssid);
        this.password = this.cameraType.getPassword();
    }

    public AddCameraAttempt(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        // Here the password is given explicitly, while the type is still built from the SSID.
        this.cameraType = CameraTypes.createCamera(ssid);
    }

    public AddCameraAttempt(String ssid, CameraType type) {
        this.ssid = ssid;
        // The password comes from the given type's getPassword.
        this.password = type.getPassword();
        this.cameraType = type;
    }

    public AddCameraAttempt(String ssid, String password, CameraType type) {
        this.ssid = ssid;
        this.password = password;
        this.cameraType = type;
    }

    @Override
    public String toString() {
        return "AddCameraAttemptDto{" +
                "SSID='" + ssid + '\'' +
                ", Password='" + password + '\'' +
                ", Type=" + cameraType +
                '}';
    }
}
