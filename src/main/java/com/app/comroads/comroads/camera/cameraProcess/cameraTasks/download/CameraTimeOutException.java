/*
 * Checked exception for a download that ran past its time limit; DownloadTask reports it as
 * failure 301.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

public class CameraTimeOutException extends Exception {
}
