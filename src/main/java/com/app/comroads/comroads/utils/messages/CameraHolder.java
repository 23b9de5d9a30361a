/*
 * Message wrapper that exposes a CameraFile to receivers through getCamera.
 */
package com.app.comroads.comroads.utils.messages;

import com.app.comroads.comroads.camera.CameraFile;

public class CameraHolder {
        private CameraFile camera;

        public CameraFile getCamera() {
            return camera;
        }
}
