package com.app.comroads.comroads.services;

import android.app.IntentService;
import android.content.Intent;

import b.a.a_2;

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
        a_2.b("Shut down app pressed");
        AppShutdown.shutdownApp();
    }
}
