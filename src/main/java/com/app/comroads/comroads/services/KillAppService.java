/*
 * Handles the shut-down action on the telematics notification: the pending intent built from
 * killAppIntent starts this service, which calls AppShutdown.shutdownApp on its worker thread.
 */
package com.app.comroads.comroads.services;

import android.app.IntentService;
import android.content.Intent;

import timber.log.Timber;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.utils.AppShutdown;

public class KillAppService extends IntentService {
    public static Intent killAppIntent() {
        return new Intent(AppController.getInstance(), KillAppService.class);
    }

    public KillAppService() {
        super("KillAppService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("Shut down app pressed");
        AppShutdown.shutdownApp();
    }
}
