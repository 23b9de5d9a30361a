/*
 * Maps a Wi-Fi SSID to a CameraType by case-insensitive substring matching, and maps a CameraType
 * back to a vendor label by the same kind of matching on its toString text. createCamera tries its
 * rules in a fixed order and falls back to YiCameraType when none match. vendorName falls back to
 * an empty string.
 */
package com.app.comroads.comroads.camera;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.InnovvCamera;
import com.app.comroads.comroads.camera.dashcam.NipponDl18Camera;
import com.app.comroads.comroads.camera.dashcam.NipponSl18Camera;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.camera.dashcam.ViofoWr1CameraType;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;

public class CameraTypes {

    public static CameraType createCamera(String name) {
        // A129 is tested before VIOFO, so an SSID such as "VIOFO_A129" yields ViofoA129CameraType
        // rather than ViofoWr1CameraType. Reordering these checks changes which type such names
        // get.
        if (isA129(name))
            return new ViofoA129CameraType(name);
        if (isViofo(name))
            return new ViofoWr1CameraType(name);
        if (isInnovv(name))
            return new InnovvCamera(name);
        if (isXxCardv(name))
            return new NipponSl18Camera(name);
        if (isNvtCardv(name))
            return new NipponDl18Camera(name);
        else
            return new YiCameraType(name);
    }

    public static String vendorName(final CameraType type) {
        // Checks VIOFO before A129, the reverse of createCamera, so text containing both returns
        // "VIOFO". The SL18 and DL18 checks return the XX-CARDV and NVT_CARDV labels, matching the
        // SSID substrings createCamera uses for those types.
        if (type.toString().toLowerCase().contains("VIOFO".toLowerCase())) return "VIOFO";
        if (type.toString().toLowerCase().contains("A129".toLowerCase())) return "A129";
        if (type.toString().toLowerCase().contains("INNOVV".toLowerCase())) return "INNOVV";
        if (type.toString().toLowerCase().contains("SL18".toLowerCase())) return "XX-CARDV";
        if (type.toString().toLowerCase().contains("DL18".toLowerCase())) return "NVT_CARDV";
        if (type.toString().toLowerCase().contains("YI".toLowerCase())) return "YI";
        return "";
    }

    private static boolean isViofo(String ssid) {
        return ssid.toLowerCase().contains("VIOFO".toLowerCase());
    }

    private static boolean isA129(String ssid) {
        return ssid.toLowerCase().contains("A129".toLowerCase());
    }

    private static boolean isInnovv(String ssid) {
        return ssid.toLowerCase().contains("INNOVV".toLowerCase());
    }

    private static boolean isXxCardv(String ssid) {
        return ssid.toLowerCase().contains("XX-CARDV".toLowerCase());
    }

    private static boolean isNvtCardv(String ssid) {
        return ssid.toLowerCase().contains("NVT_CARDV".toLowerCase());
    }
}
