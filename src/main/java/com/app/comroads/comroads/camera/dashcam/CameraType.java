/*
 * Defines the contract each dashcam model implements: its card folders, file extensions, segment
 * length, card status, clock sync and start-recording steps. It also holds shared helpers.
 * parseTimestamp turns a clip file name into a Date, and url resolves the device's base address
 * from a system property on each call. typeId and fromTypeId convert between an instance and an
 * integer id. Id 0 and any unknown id map to DummyCameraType, which contacts no device.
 */
package com.app.comroads.comroads.camera.dashcam;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import logging.core.Logger;

public abstract class CameraType {
    public abstract boolean syncTime();
    public abstract List<String> getDirectories();
    /**
     * In the shown models this value is in seconds, and -1 means the camera did not report it.
     */
    public abstract int getSegmentDuration();
    public abstract SdCardStatus getSdCardStatus() throws IOException;
    public abstract String getVideoExtension();
    public abstract String getEventExtension();

    public enum SdCardStatus {
        SdCardRemoved,
        SdCardInserted,
        SdCardLocked
    }

    public abstract boolean startRecording();

    public abstract String getPassword();

    /**
     * Only the one-argument constructor sets this. The no-argument constructor, which fromTypeId
     * uses for the shown models, leaves it null, so getName can return null.
     */
    private String name;


    public CameraType(String name) {
        this.name = name;
    }
    public CameraType() {}

    public boolean isDummy() {
        return this instanceof DummyCameraType;
    }
    public String getName() {
        return name;
    }

    /**
     * Parses the text before the first dot, so a name in the form yyyy_MMdd_HHmmss.MP4 yields its
     * recording time. If parsing fails, the error is logged and null is returned. A new formatter
     * on each call means no formatter is shared between threads. Locale.US keeps parsing
     * independent of the device locale.
     */
    public Date parseTimestamp(String name) {
        String timeString = name.split("\\.")[0];
        DateFormat videoFileName = new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US);
        try {
            return videoFileName.parse(timeString);
        } catch (Exception ex) {
            Logger.log(ex);
            return null;
        }
    }

    /** The camera's address: the setting app.camera.url, defaulting to the address the code fixes. */
    public static String url(String fixed) {
        return System.getProperty("app.camera.url", fixed);
    }

    public static CameraType createDummy() {
        return new DummyCameraType();
    }

    public static final class DummyCameraType extends CameraType {
        DummyCameraType() {}

        @Override
        public SdCardStatus getSdCardStatus() {
            // Reports a removed card instead of throwing, whereas the real models throw
            // IOException when the device gives no usable answer.
            return SdCardStatus.SdCardRemoved;
        }

        @Override
        public boolean syncTime() {
            return false;
        }

        @Override
        public List<String> getDirectories() {
            return null;
        }

        @Override
        public String getVideoExtension() {
            return null;
        }

        @Override
        public String getEventExtension() {
            return null;
        }

        @Override
        public boolean startRecording() {
            return false;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public int getSegmentDuration() {
            return 0;
        }

        @Override
        public String toString() {
            return "DummyCameraType{}";
        }
    }

    /**
     * The checks use instanceof, so a null argument, the dummy or any unlisted type gives 0. For
     * example, a ViofoA129CameraType gives 3, and fromTypeId(3) builds a new one, but without the
     * original name.
     */
    public static int typeId(CameraType type) {
        if (type instanceof YiCameraType)
            return 1;

        if (type instanceof ViofoWr1CameraType)
            return 2;

        if (type instanceof ViofoA129CameraType)
            return 3;

        if (type instanceof InnovvCamera)
            return 4;

        if (type instanceof NipponSl18Camera)
            return 5;

        if (type instanceof NipponDl18Camera)
            return 6;

        return 0;
    }

    public static CameraType fromTypeId(int id) {
        switch (id) {
            case 1:
                return new YiCameraType();
            case 2:
                return new ViofoWr1CameraType();
            case 3:
                return new ViofoA129CameraType();
            case 4:
                return new InnovvCamera();
            case 5:
                return new NipponSl18Camera();
            case 6:
                return new NipponDl18Camera();

            default:
                return createDummy();
        }
    }
}
