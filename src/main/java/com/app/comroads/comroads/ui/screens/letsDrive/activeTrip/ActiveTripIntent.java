/*
 * Declares the three intent kinds a view sends to ActiveTripPresenter to start its data sources.
 */
package com.app.comroads.comroads.ui.screens.letsDrive.activeTrip;

public interface ActiveTripIntent {
    class TripDataIntent implements ActiveTripIntent {}

    class CameraIntent implements ActiveTripIntent {}

    class ConnectIntent implements ActiveTripIntent {}
}
