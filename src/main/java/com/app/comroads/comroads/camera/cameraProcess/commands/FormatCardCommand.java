/*
 * Immutable request that carries the camera type and Wi-Fi credentials for formatting a camera's
 * memory card. It takes CameraController's default path, so it is queued like any command the
 * controller does not list.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Messenger;

import com.app.comroads.comroads.camera.dashcam.CameraType;

public final class FormatCardCommand extends BaseCommand {
    private final CameraType type;
    private final String ssid;
    private final String password;

    FormatCardCommand(Messenger replyTo, long messageIndex, CameraType type, String ssid, String password) {
        super(replyTo, messageIndex);
        this.type = type;
        this.ssid = ssid;
        this.password = password;
    }

    public CameraType getType() {
        return type;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "FormatCardCommand{" +
                "type=" + type +
                ", ssid='" + ssid + '\'' +
                ", password='***'" +
                '}';
    }
}
