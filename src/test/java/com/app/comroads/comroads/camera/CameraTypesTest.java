/*
 * Checks how CameraTypes maps a camera Wi-Fi name to a CameraType with its default password. A
 * known name gives its model, and the type id round-trips through fromTypeId. Any other name falls
 * back to the Yi type.
 */
package com.app.comroads.comroads.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;

import org.junit.Test;

public class CameraTypesTest {

    @Test
    public void knownWifiNameGivesItsTypeAndPassword() {
        // The name is lower case here, yet it still resolves to the A129 type.
        CameraType type = CameraTypes.createCamera("viofo_a129_5f21");
        assertTrue(type instanceof ViofoA129CameraType);
        assertEquals("12345678", type.getPassword());
        // typeId, then fromTypeId, then typeId again must give back the same id.
        assertEquals(CameraType.typeId(type), CameraType.typeId(CameraType.fromTypeId(CameraType.typeId(type))));
    }

    @Test
    public void unknownWifiNameFallsBackToYi() {
        // This name matches no camera, and the result is the Yi type with the Yi password.
        CameraType type = CameraTypes.createCamera("HomeNetwork");
        assertTrue(type instanceof YiCameraType);
        assertEquals("1234567890", type.getPassword());
    }
}
