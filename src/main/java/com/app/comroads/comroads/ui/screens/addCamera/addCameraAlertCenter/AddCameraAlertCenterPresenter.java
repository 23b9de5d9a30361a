/*
 * Exposes alert updates to the alert-center screen as a ViewModel. It passes the caller's
 * visibility stream straight to AlertMonitor.watchAlerts and returns its alert lists.
 */
package com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.alerts.Alert;
import com.app.comroads.comroads.domain.alerts.AlertMonitor;

import io.reactivex.Flowable;

import java.util.List;

public class AddCameraAlertCenterPresenter extends ViewModel {

    public Flowable<List<Alert>> observeAlerts(Flowable<Boolean> isVisible) {
        return AlertMonitor.watchAlerts(isVisible);
    }
}
