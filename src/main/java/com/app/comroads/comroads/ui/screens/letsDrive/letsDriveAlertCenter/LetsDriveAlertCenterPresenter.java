package com.app.comroads.comroads.ui.screens.letsDrive.letsDriveAlertCenter;

import com.app.comroads.comroads.domain.alerts.Alert;
import com.app.comroads.comroads.domain.alerts.AlertMonitor;
import com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter.AddCameraAlertCenterPresenter;

import io.reactivex.Flowable;

import java.util.List;

/**
 * The add-camera alert presenter, watching all alerts (the same set LetsDrivePresenter checks
 * before showing this screen), including the missing-camera one.
 */
public class LetsDriveAlertCenterPresenter extends AddCameraAlertCenterPresenter {

    @Override
    public Flowable<List<Alert>> observeAlerts(Flowable<Boolean> isVisible) {
        return AlertMonitor.watchAllAlerts(isVisible);
    }
}
