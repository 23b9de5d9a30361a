/*
 * Maps the activity's started/stopped signal to a stream of file-list results from CameraBrowser.
 * bindWork feeds the signal into workSubject and returns the state stream built once in the
 * constructor.
 */
package com.app.comroads.comroads.ui.screens.browseCamera;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.domain.Result;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.processors.PublishProcessor;

import java.util.List;

public class BrowseCameraPresenter extends ViewModel {

    private CameraBrowser browser;
    private Flowable<Result<List<CameraFile>>> cameraStates;

    private PublishProcessor<Boolean> workSubject = PublishProcessor.create();

    public BrowseCameraPresenter(CameraBrowser browser) {
        this.browser = browser;
        cameraStates = createStates();
    }

    public Flowable<Result<List<CameraFile>>> bindWork(Flowable<Boolean> activityStatus) {
        // The given stream feeds workSubject directly, so its values reach every subscriber of
        // cameraStates.
        activityStatus.subscribe((FlowableSubscriber) workSubject);
        return cameraStates;
    }

    private Flowable<Result<List<CameraFile>>> createStates() {
        // Every subscriber first gets loading. switchMap drops the browse started by an earlier
        // true when a later value arrives. The plain Object returned on stop is filtered out by
        // ofType, so stopping emits no state.
        return workSubject
                .doOnNext(BrowseCameraPresenter::logWorkState)
                .switchMap(this::toBrowseRequest)
                .ofType(Result.class)
                .startWith(Result.loading())
                .map(results -> results);
    }

    private static void logWorkState(Boolean started) {
        timber.log.Timber.d("Work has %s", started ? "started" : "stopped" );
    }

    private org.reactivestreams.Publisher toBrowseRequest(Boolean started) {
        if (started) {
            return browser.startBrowsing();
        }
        else {
            // Stopping happens as a side effect of mapping false, so it runs only while
            // cameraStates is subscribed.
            browser.stopBrowsing();
            return Flowable.just(new Object());
        }
    }
}
