/*
 * Immutable pair of flags for the drive screen: whether alerts are present and whether a trip is
 * running. Value-based equals and hashCode let distinctUntilChanged suppress repeated states.
 */
package com.app.comroads.comroads.ui.screens.letsDrive;

import java.util.Objects;

public class ViewState {

    private final boolean hasAlerts;
    private final boolean inTrip;

    public static ViewState initial() {
        return new ViewState(false, false);
    }

    /**
     * Returns the same instance when the flag already matches; for example, withAlerts on a state
     * with hasAlerts=true and the value true gives that state back. Otherwise it makes a copy with
     * only that flag changed.
     */
    public static ViewState withAlerts(ViewState state, boolean hasAlerts) {
        if (state.getHasAlerts() != hasAlerts) {
            return new ViewState(hasAlerts, state.getInTrip());
        }

        return state;
    }

    public static ViewState withInTrip(ViewState state, boolean inTrip) {
        if (state.getInTrip() != inTrip) {
            return new ViewState(state.getHasAlerts(), inTrip);
        }

        return state;
    }

    public boolean getHasAlerts() {
        return hasAlerts;
    }

    public boolean getInTrip() {
        return inTrip;
    }

    /**
     * Private, so states come only from initial and the with methods.
     */
    private ViewState(boolean hasAlerts, boolean inTrip) {
        this.hasAlerts = hasAlerts;
        this.inTrip = inTrip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewState viewState = (ViewState) o;
        return hasAlerts == viewState.hasAlerts &&
                inTrip == viewState.inTrip;
    }

    @Override
    public String toString() {
        return "ViewState{" +
                "hasAlerts=" + hasAlerts +
                ", inTrip=" + inTrip +
                '}';
    }

    @Override
    public int hashCode() {
        return Objects.hash(hasAlerts, inTrip);
    }
}
