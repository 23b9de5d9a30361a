/*
 * Forwards process lifecycle events to AppController: ON_START calls onMoveToForeground, ON_STOP
 * calls onMoveToBackground, and other events do nothing. With a MethodCallsLogger, each call runs
 * only if approveCall accepts that method name with the value 1.
 */
package com.app.comroads.comroads;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class AppController_LifecycleAdapter implements GeneratedAdapter {
    final AppController owner;

    AppController_LifecycleAdapter(AppController owner) {
        this.owner = owner;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // AppController has no ON_ANY handlers, so calls flagged onAny return at once.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.owner.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.owner.onMoveToBackground();
            }
            return;
        }
    }
}
