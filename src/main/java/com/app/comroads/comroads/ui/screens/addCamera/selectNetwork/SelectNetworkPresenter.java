/*
 * Turns a chosen camera type into a stream of view states for the network selection screen. Each
 * type pushed through selectCameraType starts two WifiMatcher lookups, a single match and a full
 * scan. Their results are merged and folded by reduceState into SelectNetworkViewState snapshots.
 * The stream is built once in the constructor and handed out by getStates.
 */
package com.app.comroads.comroads.ui.screens.addCamera.selectNetwork;

import android.arch.lifecycle.ViewModel;
import android.net.wifi.ScanResult;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.camera.EventResult;
import com.app.comroads.comroads.domain.camera.WifiMatcher;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

public class SelectNetworkPresenter extends ViewModel {

    private final WifiMatcher useCase;

    /**
     * BehaviorProcessor replays the latest type to each new subscriber, so a resubscribing view
     * restarts both lookups without pushing the type again.
     */
    private io.reactivex.processors.BehaviorProcessor<CameraType> cameraTypeSubject = io.reactivex.processors.BehaviorProcessor.create();

    private Flowable<SelectNetworkViewState> states;

    public SelectNetworkPresenter(WifiMatcher useCase) {
        this.useCase = useCase;
        states = createStates();
    }

    public Flowable<SelectNetworkViewState> getStates() {
        // If the main thread falls behind, only the newest state is kept for it.
        return states.onBackpressureLatest();
    }

    private Flowable<SelectNetworkViewState> createStates() {

        // scan emits its seed empty() first, and skip(1) removes it, so subscribers only see
        // states produced by results. Example: match without network gives (null, [], single mode
        // on), then a scan of 3 networks gives (null, 3 networks, on).
        return cameraTypeSubject
                .compose((FlowableTransformer<CameraType, EventResult>) this::handleCameraTypes)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .scan(
                        SelectNetworkViewState.empty(),
                        SelectNetworkPresenter::reduceState
                )
                .skip(1L)
                .distinctUntilChanged()
                .doOnNext(SelectNetworkPresenter::logState);
    }

    /**
     * publish shares one subscription to the camera types between both flatMaps in mergeResults,
     * so each type reaches both lookups exactly once.
     */
    private org.reactivestreams.Publisher handleCameraTypes(Flowable<CameraType> cameraTypes) {
        return cameraTypes
                .doOnNext(SelectNetworkPresenter::logCameraType)
                .publish(this::mergeResults);
    }

    private static void logCameraType(CameraType cameraType) {
        timber.log.Timber.d("Camera type: %s", cameraType.toString());
    }

    private org.reactivestreams.Publisher mergeResults(Flowable<CameraType> cameraTypes) {
        return Flowable.merge(
                cameraTypes.flatMap(useCase::findSingleMatch),
                cameraTypes.flatMap(useCase::scanWifi)
        );
    }

    private static SelectNetworkViewState reduceState(SelectNetworkViewState state, EventResult eventResult) {
        if (eventResult instanceof WifiMatcher.SingleNetworkMatch) {
            WifiMatcher.SingleNetworkMatch singleNetworkMatch = (WifiMatcher.SingleNetworkMatch) eventResult;

            if (singleNetworkMatch.hasNetwork()) {
                return state.withSingleResult(singleNetworkMatch.getNetwork());
            } else {
                // A lookup with no network still switches single-result mode on, with a null
                // result, which the fragment reads as a cue to show the list.
                return state.withSingleResult((ScanResult) null);
            }
        } else if (eventResult instanceof WifiMatcher.WifiResults) {
            WifiMatcher.WifiResults wifiResult = (WifiMatcher.WifiResults) eventResult;

            return state.withNetworks(wifiResult.getNetworks());
        } else {
            // Any other EventResult ends the state stream with an error.
            throw new IllegalArgumentException("Dont know how to handle result: " + eventResult);
        }
    }

    private static void logState(SelectNetworkViewState state) {
        timber.log.Timber.d("New State: %s", state.toString());
    }

    public void selectCameraType(CameraType cameraType) {
        cameraTypeSubject.onNext(cameraType);
    }
}
