package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection;

/**
 * Thrown when the camera's date lies in the future.
 */
public class CameraFutureDateException extends RuntimeException {
}
