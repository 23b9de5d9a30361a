package com.app.comroads.comroads.ui;

import android.arch.lifecycle.d;
import android.arch.lifecycle.f;
import android.arch.lifecycle.i;
import android.arch.lifecycle.m;

/**
 * Sends lifecycle ON_START and ON_STOP events to the service's foreground and background handlers;
 * all other events are ignored.
 */
public class OverLayService_LifecycleAdapter implements d {
    final OverLayService service;

    OverLayService_LifecycleAdapter(OverLayService service) {
        this.service = service;
    }

    @Override
    public void a(i owner, f.a_2 event,
                               boolean onAny, m logger) {
        boolean hasLogger = logger != null;
        // onAny dispatches are dropped, because the service has no any-event handler.
        if (onAny) {
            return;
        }
        if (event == f.a_2.ON_START) {
            // With a logger, the handler runs only if logger.a approves the name; without one it
            // always runs.
            if (!hasLogger || logger.a("onMoveToForeground", 1)) {
                service.onMoveToForeground();
            }
            return;
        }
        if (event == f.a_2.ON_STOP) {
            if (!hasLogger || logger.a("onMoveToBackground", 1)) {
                service.onMoveToBackground();
            }
            return;
        }
    }
}
