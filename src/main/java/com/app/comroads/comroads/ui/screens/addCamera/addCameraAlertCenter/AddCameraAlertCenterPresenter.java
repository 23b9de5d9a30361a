package com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.alerts.Alert;
import com.app.comroads.comroads.domain.alerts.AlertMonitor;

import io.reactivex.d_2;

import java.util.List;

/**
 * ViewModel kept across configuration changes; it only passes the visibility stream on to
 * AlertMonitor.watchAlerts.
 */
public class AddCameraAlertCenterPresenter extends ViewModel {

    public d_2<List<Alert>> observeAlerts(d_2<Boolean> isVisible) {
        return AlertMonitor.watchAlerts(isVisible);
    }
}
