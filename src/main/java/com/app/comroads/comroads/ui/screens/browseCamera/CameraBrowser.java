/*
 * Starts and stops a listing of the connected camera's files, calling the driving override on when
 * browsing starts and off when it stops. startBrowsing returns a stream that emits loading and
 * then a single success or failure.
 */
package com.app.comroads.comroads.ui.screens.browseCamera;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.driving.DrivingOverrides;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.OkHttpClient;

public class CameraBrowser {

    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Ignores the "dummy_ssid" value and uses only the first real SSID and the first config for
     * it, so each call lists once. listFiles runs on the io scheduler, and an error becomes a
     * failure Result instead of ending the stream.
     */
    public Flowable<Result<List<CameraFile>>> startBrowsing() {
        timber.log.Timber.d("Start browsing");
        // The override is switched on at every call and only switched off in stopBrowsing, so the
        // two calls are meant to be paired.
        DrivingOverrides.getInstance().enableUntimedOverride();
        // The connected camera's files, read with the type it was saved with, as the camera process reads them.
        return CameraServiceConnection.getInstance().getCurrentSsid()
                .filter(ssid -> !"dummy_ssid".equals(ssid))
                .take(1)
                .switchMap(ssid -> CameraConfigRepository.getInstance().getCamera(ssid).take(1))
                .observeOn(Schedulers.io())
                .map(config -> Result.success(CameraWifiUtils.listFiles(config.getCameraType())))
                .onErrorReturn(Result::failure)
                .startWith(Result.loading());
    }

    public void stopBrowsing() {
        timber.log.Timber.d("Stop browsing");
        DrivingOverrides.getInstance().disableUntimedOverride();
    }
}
