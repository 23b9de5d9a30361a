package com.app.comroads.comroads.ui.screens.browseCamera;

import android.arch.lifecycle.s;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.domain.Result;

import io.reactivex.d_2;
import io.reactivex.g_2;
import io.reactivex.h.c;

import java.util.List;

public class BrowseCameraPresenter extends s {

    private CameraBrowser browser;
    private d_2<Result<List<CameraFile>>> cameraStates;

    private c<Boolean> workSubject = c.b();

    public BrowseCameraPresenter(CameraBrowser browser) {
        this.browser = browser;
        cameraStates = createStates();
    }

    /**
     * The started and stopped values feed workSubject. The returned stream is the one built in the
     * constructor, not a new one per call.
     */
    public d_2<Result<List<CameraFile>>> bindWork(d_2<Boolean> activityStatus) {
        activityStatus.a((g_2) workSubject);
        return cameraStates;
    }

    /**
     * States begin with Result.loading() before any browse result.
     */
    private d_2<Result<List<CameraFile>>> createStates() {
        return workSubject
                .b(BrowseCameraPresenter::logWorkState)
                .i(this::toBrowseRequest)
                .b(Result.class)
                .c(Result.loading())
                .d(results -> results);
    }

    private static void logWorkState(Boolean started) {
        b.a.a_2.b("Work has %s", started ? "started" : "stopped" );
    }

    /**
     * true starts browsing. false stops it and yields a plain Object rather than a Result.
     */
    private org.a.b_2 toBrowseRequest(Boolean started) {
        if (started) {
            return browser.startBrowsing();
        }
        else {
            browser.stopBrowsing();
            return d_2.a(new Object());
        }
    }
}
