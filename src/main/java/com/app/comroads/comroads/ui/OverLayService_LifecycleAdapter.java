/*
 * Forwards process lifecycle events to OverLayService: ON_START calls onMoveToForeground, ON_STOP
 * calls onMoveToBackground, and all other events are ignored.
 */
package com.app.comroads.comroads.ui;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class OverLayService_LifecycleAdapter implements GeneratedAdapter {
    final OverLayService service;

    OverLayService_LifecycleAdapter(OverLayService service) {
        this.service = service;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                               boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // An ON_ANY dispatch returns at once, since no handler here is tied to it.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a MethodCallsLogger is present, it approves each handler only once for an
            // event, so the same handler does not run twice; without a logger the call always
            // runs.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                service.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                service.onMoveToBackground();
            }
            return;
        }
    }
}
