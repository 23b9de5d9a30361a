/*
 * Checked exception for concatenation that failed three times despite enough free space; reported
 * as failure 310.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

public class MergeFailedError extends Exception {
}
