/*
 * A ViewModel that turns an add-camera attempt into a Flowable of authentication updates through
 * CameraConnectionFlows.
 */
package com.app.comroads.comroads.ui.screens.addCamera;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.camera.AuthenticationUpdate;
import com.app.comroads.comroads.domain.camera.CameraConnectionFlows;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;

import io.reactivex.Flowable;

public class AddCameraPresenter extends ViewModel {

    private CameraConfigRepository cameraRepository;

    public Flowable<AuthenticationUpdate> connect(AddCameraAttempt attempt) {
        // The repository is fetched on the first connect call and reused for every later attempt.
        if (this.cameraRepository == null) {
            this.cameraRepository = CameraConfigRepository.getInstance();

        }
        return CameraConnectionFlows.connectCamera(this.cameraRepository, attempt);
    }
}
