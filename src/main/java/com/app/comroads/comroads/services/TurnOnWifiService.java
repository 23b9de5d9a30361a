/*
 * Backs a tap on the Wi-Fi off notification: the pending intent from turnOnWifiIntent starts this
 * service, and its worker thread asks WifiMonitor to enable Wi-Fi.
 */
package com.app.comroads.comroads.services;

import android.app.IntentService;
import android.content.Intent;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.wifi.WifiMonitor;

public class TurnOnWifiService extends IntentService {
    public TurnOnWifiService() {
        super("TurnOnWifiService");
    }

    public static Intent turnOnWifiIntent() {
        return new Intent(AppController.getInstance(), TurnOnWifiService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WifiMonitor.getInstance().enableWifi();
    }
}
