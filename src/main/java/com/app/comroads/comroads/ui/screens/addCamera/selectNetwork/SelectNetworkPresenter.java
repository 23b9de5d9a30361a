package com.app.comroads.comroads.ui.screens.addCamera.selectNetwork;

import android.arch.lifecycle.s;
import android.net.wifi.ScanResult;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.camera.EventResult;
import com.app.comroads.comroads.domain.camera.WifiMatcher;

import io.reactivex.d_2;
import io.reactivex.h_2;

/**
 * Holds the camera type input and turns each type into one reduced stream of
 * SelectNetworkViewState for the fragment.
 */
public class SelectNetworkPresenter extends s {

    private final WifiMatcher useCase;

    private io.reactivex.h.a_2<CameraType> cameraTypeSubject = io.reactivex.h.a_2.b();

    private d_2<SelectNetworkViewState> states;

    public SelectNetworkPresenter(WifiMatcher useCase) {
        this.useCase = useCase;
        // Built once per presenter, so every getStates call derives from this same pipeline rather
        // than a fresh one.
        states = createStates();
    }

    public d_2<SelectNetworkViewState> getStates() {
        return states.j();
    }

    private d_2<SelectNetworkViewState> createStates() {

        // Results for each camera type are folded into one state, starting from
        // SelectNetworkViewState.empty().
        return cameraTypeSubject
                .a((h_2<CameraType, EventResult>) this::handleCameraTypes)
                .b(io.reactivex.i.a_2.b())
                .a(
                        SelectNetworkViewState.empty(),
                        SelectNetworkPresenter::reduceState
                )
                .b(1L)
                .f()
                .b(SelectNetworkPresenter::logState);
    }

    private org.a.b_2 handleCameraTypes(d_2<CameraType> cameraTypes) {
        return cameraTypes
                .b(SelectNetworkPresenter::logCameraType)
                .g(this::mergeResults);
    }

    private static void logCameraType(CameraType cameraType) {
        b.a.a_2.b("Camera type: %s", cameraType.toString());
    }

    /**
     * Every camera type starts two lookups, a single-match search and a full wifi scan. Results
     * from both reach reduceState in whatever order they arrive.
     */
    private org.a.b_2 mergeResults(d_2<CameraType> cameraTypes) {
        return d_2.b(
                cameraTypes.b(useCase::findSingleMatch),
                cameraTypes.b(useCase::scanWifi)
        );
    }

    /**
     * Only the two WifiMatcher result types are handled. Any other EventResult throws, so a new
     * result type needs its own branch here.
     */
    private static SelectNetworkViewState reduceState(SelectNetworkViewState state, EventResult eventResult) {
        if (eventResult instanceof WifiMatcher.SingleNetworkMatch) {
            WifiMatcher.SingleNetworkMatch singleNetworkMatch = (WifiMatcher.SingleNetworkMatch) eventResult;

            if (singleNetworkMatch.hasNetwork()) {
                return state.withSingleResult(singleNetworkMatch.getNetwork());
            } else {
                // A miss still switches to single-result mode, which is what lets the fragment
                // show the scanned list.
                return state.withSingleResult((ScanResult) null);
            }
        } else if (eventResult instanceof WifiMatcher.WifiResults) {
            WifiMatcher.WifiResults wifiResult = (WifiMatcher.WifiResults) eventResult;

            return state.withNetworks(wifiResult.getNetworks());
        } else {
            throw new IllegalArgumentException("Dont know how to handle result: " + eventResult);
        }
    }

    private static void logState(SelectNetworkViewState state) {
        b.a.a_2.b("New State: %s", state.toString());
    }

    /**
     * Each call starts a new lookup and scan. The fragment calls this on every view creation.
     */
    public void selectCameraType(CameraType cameraType) {
        cameraTypeSubject.b_(cameraType);
    }
}
