package com.app.comroads.comroads.ui.screens.browseCamera;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.driving.DrivingOverrides;

import io.reactivex.d_2;

import java.util.List;

import okhttp3.x;

public class CameraBrowser {

    private x httpClient = new x();

    /**
     * Enables the untimed driving override. Only stopBrowsing disables it here, so every start
     * needs a matching stop.
     */
    public d_2<Result<List<CameraFile>>> startBrowsing() {
        b.a.a_2.b("Start browsing");
        DrivingOverrides.getInstance().enableUntimedOverride();
        return d_2.a(Result.loading());
    }

    public void stopBrowsing() {
        b.a.a_2.b("Stop browsing");
        DrivingOverrides.getInstance().disableUntimedOverride();
    }
}
