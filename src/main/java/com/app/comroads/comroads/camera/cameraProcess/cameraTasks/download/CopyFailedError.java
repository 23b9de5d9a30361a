/*
 * Checked exception for a merged video that could not be copied to the movies directory; reported
 * as failure 308.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

public class CopyFailedError extends Exception {
}
