package com.app.comroads.comroads.utils;

import android.view.View;

import com.bumptech.glide.e_2;

public final class GlideHelper {

    public static AppRequestManager getRequestManager(View view) {
        // Throws ClassCastException if the returned manager is not an AppRequestManager.
        return (AppRequestManager) e_2.a(view);
    }
}
