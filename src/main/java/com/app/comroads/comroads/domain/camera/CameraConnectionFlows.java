/*
 * Turns camera connection activity into observable streams. connectCamera passes the repository's
 * authentication updates through unchanged and reports each one to Analytics. observeState merges
 * three Wi-Fi streams into one ConnectionState per emission of any of them, once all three have
 * emitted at least once: the current SSID, the SSID being connected to and the attempt count. The
 * placeholder SSID "dummy_ssid" counts as no network in both SSID streams. ConnectionState is an
 * immutable value with one factory per status, and it is also an EventResult.
 */
package com.app.comroads.comroads.domain.camera;

import android.util.Pair;

import com.app.comroads.comroads.camera.AuthenticationUpdate;
import com.app.comroads.comroads.camera.CameraTypes;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;
import com.app.comroads.comroads.utils.Analytics;

import io.reactivex.Flowable;
import timber.log.Timber;

public final class CameraConnectionFlows {

    /**
     * The analytics calls are side effects only, so subscribers receive exactly the items the
     * repository emits.
     */
    public static Flowable<AuthenticationUpdate> connectCamera(final CameraConfigRepository cameras, final AddCameraAttempt attempt) {
        return cameras.connect(attempt)
                .doOnNext(CameraConnectionFlows::applyState);
    }

    /**
     * Status values produced by combineStates; ConnectingError means an SSID is being connected to
     * while more than three attempts have been counted.
     */
    public enum ConnectionStatus {
        Disconnected, Connecting, ConnectingError, Connected,
    }

    /**
     * The third input is the attempt count from observeConnectAttempts. It is logged and then
     * reduced to whether it is above three.
     */
    public static Flowable<ConnectionState> observeState(final CameraServiceConnection wifi) {
        return Flowable.combineLatest(
                wifi.getCurrentSsid().map(CameraConnectionFlows::toConnectionPair),
                wifi.observeConnectingSsid().map(CameraConnectionFlows::toAlternatePair),
                wifi.observeConnectAttempts().doOnNext(CameraConnectionFlows::logConnectAttempt).map(CameraConnectionFlows::exceedsRetries),
                (pair, alt, exists) -> combineStates(pair, alt, exists));
    }

    /**
     * The flag is false only for the literal "dummy_ssid"; the camera type is built from the SSID
     * either way.
     */
    private static Pair<Boolean, CameraType> toConnectionPair(String ssid) {
        return Pair.create(!ssid.equals("dummy_ssid"), CameraTypes.createCamera(ssid));
    }

    /**
     * Same mapping as toConnectionPair, applied to the SSID currently being connected to.
     */
    private static Pair<Boolean, CameraType> toAlternatePair(String ssid) {
        return Pair.create(!ssid.equals("dummy_ssid"), CameraTypes.createCamera(ssid));
    }

    private static void logConnectAttempt(Integer count) {
        Timber.d("Connect attempt count: %d", count);
    }

    /**
     * Strictly greater: a count of 3 gives false, a count of 4 gives true.
     */
    private static Boolean exceedsRetries(Integer count) {
        return count > 3;
    }

    /**
     * A real current SSID wins over everything else. Example: current "dummy_ssid", connecting to
     * a camera SSID with count 4 gives connectingError for the connecting camera's type; with
     * count 2 it gives connecting; if both SSIDs are dummy the result is disconnected, whatever
     * the count.
     */
    private static ConnectionState combineStates(Pair<Boolean, CameraType> pair, Pair<Boolean, CameraType> alt, Boolean exists) {
        boolean first = pair.first;
        boolean second = alt.first;
        if (first) return ConnectionState.connected(pair.second);
        if (second) {
            if (exists) {
                return ConnectionState.connectingError(alt.second);
            } else {
                return ConnectionState.connecting(alt.second);
            }
        }
        return ConnectionState.disconnected();
    }

    /**
     * Only the three listed statuses are tracked, and any other status falls through the switch.
     * Start and success send the SSID and the type derived from it; failure sends the SSID and the
     * error.
     */
    private static void applyState(AuthenticationUpdate state) {
        Analytics analytics = Analytics.getInstance();
        String name = state.camera.ssid;
        switch(state.status) {
            case AUTHENTICATING:
                analytics.trackAddCameraStart(name, CameraTypes.createCamera(name).toString());
                break;
            case SUCCESS:
                analytics.trackAddCameraSuccess(name, CameraTypes.createCamera(name).toString());
                break;
            case FAILURE:
                analytics.trackAddCameraFail(state.camera.ssid, state.error);
                break;
        }
    }

    /**
     * The camera is null for the disconnected state, so check the status before reading getCamera.
     */
    public static class ConnectionState implements EventResult {
        private final ConnectionStatus status;
        private final CameraType camera;

        private ConnectionState(ConnectionStatus status, CameraType camera) {
            this.status = status;
            this.camera = camera;
        }

        public static ConnectionState disconnected() {
            return new ConnectionState(ConnectionStatus.Disconnected, null);
        }

        public static ConnectionState connecting(CameraType camera) {
            return new ConnectionState(ConnectionStatus.Connecting, camera);
        }

        public static ConnectionState connectingError(CameraType camera) {
            return new ConnectionState(ConnectionStatus.ConnectingError, camera);
        }

        public static ConnectionState connected(CameraType type) {
            return new ConnectionState(ConnectionStatus.Connected, type);
        }

        public ConnectionStatus getStatus() {
            return status;
        }

        public CameraType getCamera() {
            return camera;
        }
    }
}
