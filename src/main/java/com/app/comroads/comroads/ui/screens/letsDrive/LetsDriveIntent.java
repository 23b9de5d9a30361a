/*
 * Marker type for every intent the presenter accepts, with one nested class for each kind.
 */
package com.app.comroads.comroads.ui.screens.letsDrive;

import io.reactivex.Flowable;

public interface LetsDriveIntent {

    public final class TripToggle implements LetsDriveIntent{
        private final boolean active;

        /**
         * Only these factories create toggles: on() marks a trip as active and off() marks it as
         * inactive.
         */
        public static TripToggle on() { return new TripToggle(true); }
        public static TripToggle off() { return new TripToggle(false); }

        private TripToggle(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }
    final class CreateEventClick implements LetsDriveIntent {}

    final class Refresh implements LetsDriveIntent {}

    final class AlertsChanged implements LetsDriveIntent {

        /**
         * Holds a whole stream of alert triggers rather than a single value.
         */
        private final Flowable<Boolean> alerts;

        public AlertsChanged(Flowable<Boolean> alerts) {
            this.alerts = alerts;
        }

        public Flowable<Boolean> getAlerts() {
            return alerts;
        }
    }
}
