package com.app.comroads.comroads;

import android.arch.lifecycle.d;
import android.arch.lifecycle.f;
import android.arch.lifecycle.i;
import android.arch.lifecycle.m;

public class AppController_LifecycleAdapter implements d {
    final AppController owner;

    AppController_LifecycleAdapter(AppController owner) {
        this.owner = owner;
    }

    @Override
    public void a(i owner, f.a_2 event, boolean onAny, m logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == f.a_2.ON_START) {
            if (!hasLogger || logger.a("onMoveToForeground", 1)) {
                this.owner.onMoveToForeground();
            }
            return;
        }
        if (event == f.a_2.ON_STOP) {
            if (!hasLogger || logger.a("onMoveToBackground", 1)) {
                this.owner.onMoveToBackground();
            }
            return;
        }
    }
}
