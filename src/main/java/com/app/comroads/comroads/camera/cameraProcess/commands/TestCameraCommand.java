/*
 * Immutable request to test a camera using its SSID, password and type. Unlike ConnectToCommand,
 * it gets no connecting-SSID check in CameraController, and shouldQueue always returns true for
 * it.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import com.app.comroads.comroads.camera.dashcam.CameraType;

public final class TestCameraCommand extends BaseCommand {
    private final String ssid;
    private final String password;
    private final CameraType type;

    TestCameraCommand(Messenger replyTo, long messageIndex, String ssid, String password, CameraType type) {
        super(replyTo, messageIndex);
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
        return "TestCameraCommand{" +
                "ssid='" + ssid + '\'' +
                ", password='***'" +
                ", type=" + type +
                '}';
    }
}
