/*
 * Immutable snapshot of what the active trip screen shows: the last trip sample, the connecting
 * status and camera icon, the connection error and the event progress. Each static factory copies
 * from the given state the fields it does not set and returns a new instance, which
 * ActiveTripPresenter.reduceState relies on. The private constructor derives the distance and
 * duration text once. The shown duration is therefore fixed when the state is built and changes
 * only when a new state is created. Placeholder text replaces real values while connecting or
 * before a trip start time is known.
 */
package com.app.comroads.comroads.ui.screens.letsDrive.activeTrip;

import android.util.Pair;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.InnovvCamera;
import com.app.comroads.comroads.camera.dashcam.NipponDl18Camera;
import com.app.comroads.comroads.camera.dashcam.NipponSl18Camera;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.camera.dashcam.ViofoWr1CameraType;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;
import com.app.comroads.comroads.domain.DistanceFormatter;
import com.app.comroads.comroads.ui.screens.letsDrive.activeTrip.ActiveTripPresenter.ActiveTripData;

import java.util.Date;

public class ActiveTripViewState {
    private final ActiveTripData lastTripData;
    private final boolean isConnecting;
    /**
     * Drawable resource id from cameraIcon, or 0 when no icon is set; render skips 0.
     */
    private final int connectingCamera;
    private final boolean connectingError;

    /**
     * Progress of the current camera event; a value above 0 marks the trip active unless
     * connecting.
     */
    private final int activeEventProgress;
    private final String activeTripDistanceString;
    private final String activeTripDurationString;

    /**
     * Seed state for the reducer. A start time of epoch 0 and a distance of 0 serve as the
     * no-trip-yet marker, which the constructor turns into placeholder text.
     */
    public static ActiveTripViewState empty() {
        return new ActiveTripViewState(
                ActiveTripData.fromPair(new Pair<>(0F, new Date(0))),
                false,
                0,
                false,
                0
        );
    }

    public static ActiveTripViewState withTripData(ActiveTripViewState state, ActiveTripData tripData) {
        return new ActiveTripViewState(
                tripData,
                false,
                0,
                false,
                state.getActiveEventProgress()
        );
    }

    /**
     * Connecting without error. cameraIcon throws if the camera type has no mapped icon, and also
     * for null.
     */
    public static ActiveTripViewState withConnecting(ActiveTripViewState state, CameraType cameraType) {
        return new ActiveTripViewState(
                state.getLastTripData(),
                true,
                cameraIcon(cameraType),
                false,
                state.getActiveEventProgress()
        );
    }

    /**
     * An error while connecting keeps isConnecting true as well, so both the connecting group and
     * the error group show.
     */
    public static ActiveTripViewState withConnectingError(ActiveTripViewState state, CameraType cameraType) {
        return new ActiveTripViewState(
                state.getLastTripData(),
                true,
                cameraIcon(cameraType),
                true,
                state.getActiveEventProgress()
        );
    }

    public static ActiveTripViewState withConnectingCleared(ActiveTripViewState state) {
        return new ActiveTripViewState(
                state.getLastTripData(),
                false,
                0,
                false,
                state.getActiveEventProgress()
        );
    }

    /**
     * Changes only the progress; every connection field carries over.
     */
    public static ActiveTripViewState withEventProgress(ActiveTripViewState state, int eventProgress) {
        return new ActiveTripViewState(
                state.getLastTripData(),
                state.isConnecting(),
                state.getConnectingCamera(),
                state.isConnectingError(),
                eventProgress
        );
    }

    public String getDistanceString() {
        return activeTripDistanceString;
    }

    public String getDurationString() {
        return activeTripDurationString;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public int getActiveEventProgress() {
        return activeEventProgress;
    }

    /**
     * The progress bar is hidden while connecting, even when an event is in progress.
     */
    public boolean isTripActive() {
        return !isConnecting && activeEventProgress > 0;
    }

    public ActiveTripData getLastTripData() {
        return lastTripData;
    }

    public int getConnectingCamera() {
        return connectingCamera;
    }

    public boolean isConnectingError() {
        return connectingError;
    }

    private ActiveTripViewState(
            ActiveTripData lastTripData,
            boolean isConnecting,
            int connectingCamera,
            boolean connectingError,
            int activeEventProgress
    ) {
        this.lastTripData = lastTripData;
        this.isConnecting = isConnecting;
        this.connectingCamera = connectingCamera;
        this.connectingError = connectingError;
        this.activeEventProgress = activeEventProgress;

        // Connecting takes precedence over any trip data: both texts become placeholders.
        if (isConnecting) {
            activeTripDistanceString = "--";
            activeTripDurationString = "--:--:--";
        } else if (lastTripData.getStartTime().getTime() == 0) {
            activeTripDurationString = "--:--:--";
            if (lastTripData.getDistance() == 0) {
                activeTripDistanceString = "--";
            } else {
                activeTripDistanceString = DistanceFormatter.formatDistance(lastTripData.getDistance());
            }
        } else {
            activeTripDurationString = formatDuration(lastTripData.getStartTime());
            activeTripDistanceString = DistanceFormatter.formatDistance(lastTripData.getDistance());
        }
    }

    private String formatDuration(Date startDate) {
        // Whole seconds elapsed since the start, measured against the clock when the state is
        // built. Example: a start 3725 s ago gives secondsAbs 5, minutesAbs 62, minutes 2,
        // hoursAbs 1 and hours 1, which formats as 01:02:05.
        long duration = (new Date().getTime() - startDate.getTime()) / 1000;

        long secondsAbs = duration % 60;
        long minutesAbs = duration / 60;
        long minutes = minutesAbs % 60;
        long hoursAbs = minutesAbs / 60;
        long days = hoursAbs / 24;
        long hours = hoursAbs % 24;

        // Each part is left-padded with a zero to two digits.
        return (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" +
                (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + ":" +
                (secondsAbs < 10 ? "0" + secondsAbs : String.valueOf(secondsAbs));
    }

    /**
     * Maps a camera type to its drawable through instanceof checks in this order. Any other type,
     * or null, throws IllegalArgumentException.
     */
    private static int cameraIcon(CameraType cameraType) {
        if (cameraType instanceof YiCameraType) {
            return R.drawable.ic_yi_smart_dash_cam;
        }

        if (cameraType instanceof ViofoWr1CameraType) {
            return R.drawable.ic_viofo_wr1;
        }

        if (cameraType instanceof ViofoA129CameraType) {
            return R.drawable.ic_viofo_a129;
        }

        if (cameraType instanceof InnovvCamera) {
            return R.drawable.ic_innovv_k2;
        }

        if (cameraType instanceof NipponSl18Camera) {
            return R.drawable.ic_nippon_sl18;
        }

        if (cameraType instanceof NipponDl18Camera) {
            return R.drawable.ic_nippon_dl18;
        }

        throw new IllegalArgumentException("Cant find icon for cameratype: " + cameraType);
    }

    @Override
    public String toString() {
        return "ActiveTripViewState{" +
                "lastTripData=" + lastTripData +
                ", activeEventProgress=" + activeEventProgress +
                ", activeTripDistanceString='" + activeTripDistanceString + '\'' +
                ", activeTripDurationString='" + activeTripDurationString + '\'' +
                ", isConnecting=" + isConnecting +
                ", connectingCamera=" + connectingCamera +
                ", connectingError=" + connectingError +
                '}';
    }
}
