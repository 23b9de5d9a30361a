/*
 * Checked exception for a failed merge or copy with too little free space; reported as failure
 * 309.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

public class NoSpaceException extends Exception {
}
