package com.app.comroads.comroads.ui.screens.browseCamera;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.driving.DrivingOverrides;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.OkHttpClient;

public class CameraBrowser {

    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Enables the untimed driving override. Only stopBrowsing disables it here, so every start
     * needs a matching stop.
     */
    public Flowable<Result<List<CameraFile>>> startBrowsing() {
        timber.log.Timber.d("Start browsing");
        DrivingOverrides.getInstance().enableUntimedOverride();
        return Flowable.just(Result.loading());
    }

    public void stopBrowsing() {
        timber.log.Timber.d("Stop browsing");
        DrivingOverrides.getInstance().disableUntimedOverride();
    }
}
