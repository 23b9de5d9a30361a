/*
 * Immutable event describing one step of adding a camera: the attempt, its status, and either the
 * resulting CameraConfig or a connection error. It can only be built through the static factories.
 * authenticating and failure take an existing attempt, while success builds the attempt from the
 * config's SSID and password. credentials is set only by success and error only by failure; every
 * other combination leaves them null.
 */
package com.app.comroads.comroads.camera;

import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;

public class AuthenticationUpdate {
    public final AddCameraAttempt camera;
    public final AuthenticationStatus status;
    public final CameraConfig credentials;
    public final AuthenticationStatus.CameraConnectionError error;

    public static AuthenticationUpdate authenticating(final AddCameraAttempt camera) {
        return new AuthenticationUpdate(
                camera,
                AuthenticationStatus.AUTHENTICATING,
                null,
                null
        );
    }

    public static AuthenticationUpdate success(final CameraConfig credentials) {
        // credentials must be non-null, because its getters are called before the update is
        // constructed.
        AddCameraAttempt camera = new AddCameraAttempt(credentials.getSsid(), credentials.getPassword());
        return new AuthenticationUpdate(
                camera,
                AuthenticationStatus.SUCCESS,
                credentials,
                null
        );
    }

    public static AuthenticationUpdate failure(final AddCameraAttempt camera, final AuthenticationStatus.CameraConnectionError error) {
        return new AuthenticationUpdate(
                camera,
                AuthenticationStatus.FAILURE,
                null,
                error
        );
    }

    private AuthenticationUpdate(AddCameraAttempt camera, AuthenticationStatus status, CameraConfig credentials, AuthenticationStatus.CameraConnectionError error) {
        this.camera = camera;
        this.status = status;
        this.credentials = credentials;
        this.error = error;
    }

    @Override
    public String toString() {
        // Drops the SSID part when camera is null, giving for example
        // CameraAuthenticationUpdate{Status=FAILURE}.
        return "CameraAuthenticationUpdate{" +
                (camera != null ? "SSID='" + camera.ssid + "', " : "") +
                "Status=" + status +
                '}';
    }
}
