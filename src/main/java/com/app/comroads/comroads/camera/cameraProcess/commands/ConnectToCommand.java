/*
 * Immutable request to connect to a camera's Wi-Fi network by SSID and password for a given camera
 * type. CameraController does not queue it while the same SSID is marked as connecting.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import com.app.comroads.comroads.camera.dashcam.CameraType;

public final class ConnectToCommand extends BaseCommand {
    private final String ssid;
    private final String password;
    private final CameraType type;

    ConnectToCommand(Messenger replyTo, long messageIndex, String ssid, String password, CameraType type) {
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

    /**
     * Masks the password, so logged commands such as CameraController's "Received command" line do
     * not show it.
     */
    @Override
    public String toString() {
        return "ConnectToCommand{" +
                "ssid='" + ssid + '\'' +
                ", password='***'" +
                ", type=" + type +
                '}';
    }
}
