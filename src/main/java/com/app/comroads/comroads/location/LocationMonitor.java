/*
 * Publishes whether the device location mode is high accuracy, refreshed each time the platform
 * broadcasts a provider change. The current mode is read on construction and after each broadcast,
 * and observers get the value with repeats removed and nothing passed while the app reports
 * stopped.
 */
package com.app.comroads.comroads.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import com.app.comroads.comroads.AppController;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

/**
 * Single app-wide receiver, registered on the application context when first built. After
 * unregister() the next getInstance() builds and registers a new one.
 */
public class LocationMonitor extends BroadcastReceiver {

    private static volatile LocationMonitor instance;

    /**
     * Initialised by reading the setting during field setup, before the receiver is registered.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> enabled = io.reactivex.processors.BehaviorProcessor.createDefault(isLocationOn());

    private LocationMonitor() {
        AppController.getInstance().registerReceiver(this, createFilter());
        // Reads the mode again once the receiver is registered, covering a change between the
        // field read and registration.
        enabled.onNext(isLocationOn());
    }

    public static LocationMonitor getInstance() {
        if (instance ==null) {
            synchronized (LocationMonitor.class) {
                if(instance == null) {
                    instance = new LocationMonitor();
                }
            }
        }
        return instance;
    }

    public void unregister() {
        AppController.getInstance().unregisterReceiver(this);
        instance = null;
    }

    public Flowable<Boolean> observeEnabled() {
        // distinctUntilChanged drops repeated modes; the filter drops every value while the app is
        // stopped, including the current one replayed at subscription.
        return enabled.hide().distinctUntilChanged().share().filter((Predicate<Boolean>) LocationMonitor::isNotRestricted);
    }

    private static boolean isNotRestricted(Boolean value) {
        return !AppController.getInstance().isStopped();
    }

    private static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each provider change re-reads the setting rather than trusting intent extras.
        if (intent.getAction() != null && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            boolean on = isLocationOn();
            enabled.onNext(on);
        }
    }


    @SuppressWarnings("deprecation")
    public boolean isLocationOn() {
        boolean isOn;

        // Stays -1 when the setting is missing, which then counts as off.
        int mode = -1;
        try {
            mode = Settings.Secure.getInt(AppController.getInstance().getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            timber.log.Timber.d(e);
        }
        // Only high accuracy counts as on; battery-saving, device-only or off all give false.
        isOn = (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        timber.log.Timber.d("Locations services are %s", isOn ? "on" : "off");
        return isOn;
    }
}
