/*
 * Status values for a camera authentication attempt, plus the reasons a camera connection can
 * fail.
 */
package com.app.comroads.comroads.camera;

public enum AuthenticationStatus {
    AUTHENTICATING,
    SUCCESS,
    FAILURE,
    COMPLETE;

    public enum CameraConnectionError {
        CAMERA_ALREADY_ADDED, NOT_A_CAMERA, INCORRECT_PW, CONNECT_TO_CAMERA_ERROR, SD_CARD_LOCKED, SD_CARD_REMOVED;
    }
}
