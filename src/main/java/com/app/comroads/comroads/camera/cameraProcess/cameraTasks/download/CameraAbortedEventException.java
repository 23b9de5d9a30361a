/*
 * Checked exception for a cancelled or aborted download; DownloadTask reports it as failure 300.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

public class CameraAbortedEventException extends Exception {
}
