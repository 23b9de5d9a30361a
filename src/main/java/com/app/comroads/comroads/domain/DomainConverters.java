/*
 * Converts between stored primitive values and domain objects: integer codes 1 to 6 and camera
 * type instances, epoch milliseconds and Date, and string codes and EventFailureType. Each pair of
 * methods mirrors the other, so a value written by one is read back by its partner. Every method
 * passes null through as null, and the camera and event lookups also return null for values they
 * do not recognize.
 */
package com.app.comroads.comroads.domain;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.InnovvCamera;
import com.app.comroads.comroads.camera.dashcam.NipponDl18Camera;
import com.app.comroads.comroads.camera.dashcam.NipponSl18Camera;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.camera.dashcam.ViofoWr1CameraType;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;
import com.app.comroads.comroads.domain.events.Event.EventFailureType;

import java.util.Date;

public class DomainConverters {

    public static CameraType toCameraModel(Integer cameraModel) {
        if (cameraModel == null) {
            return null;
        }

        // Each call builds a new instance; codes outside 1 to 6, such as 0 or 7, give null.
        switch (cameraModel.intValue()) {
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
                return null;
        }
    }

    public static Integer fromCameraModel(CameraType cameraModel) {
        if (cameraModel == null) {
            return null;
        }
        
        // Checks mirror the codes in toCameraModel, so converting a code back yields a camera of
        // the same class for the six known types; any other CameraType gives null.
        if (cameraModel instanceof YiCameraType) {
            return 1;
        }

        if (cameraModel instanceof ViofoWr1CameraType) {
            return 2;
        }

        if (cameraModel instanceof ViofoA129CameraType) {
            return 3;
        }

        if (cameraModel instanceof InnovvCamera) {
            return 4;
        }

        if (cameraModel instanceof NipponSl18Camera) {
            return 5;
        }

        if (cameraModel instanceof NipponDl18Camera) {
            return 6;
        }

        return null;
    }

    public static Date toDate(Long time) {
        return (time == null) ? null : new Date(time);
    }

    public static Long toTimestamp(Date date) {
        return (date == null) ? null : date.getTime();
    }

    public static EventFailureType toEventType(String eventType){

        if(eventType==null)return null;

        // Linear scan over all enum constants using case-sensitive equals on their codes; the
        // first constant whose code matches wins, and no match gives null.
        for (final EventFailureType eventEnum:EventFailureType.values()) {

            if(eventEnum.getCode().equals(eventType)){
                return eventEnum;
            }

        }

        return null;
    }

    public static String fromEventFailureType(EventFailureType failureType){
        if(failureType==null){
            return null;
        }
        return failureType.getCode();
    }
}
