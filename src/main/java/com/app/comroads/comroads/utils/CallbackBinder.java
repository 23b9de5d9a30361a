/*
 * Binder that carries one Callback, held only weakly so the binder never keeps the listener alive.
 */
package com.app.comroads.comroads.utils;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class CallbackBinder extends Binder {

    private WeakReference<Callback> listener;

    public void setListener(Callback listener) {
        this.listener = new WeakReference<>(listener);
    }

    public Callback getListener() {
        // Null when no listener was set or it has been collected; callers must hold their own
        // strong reference.
        return listener == null ? null : listener.get();
    }

    public interface Callback {
        void onEvent();
    }
}
