/*
 * Returns Glide's request manager for a view, cast to the app's GlideRequests type.
 */
package com.app.comroads.comroads.utils;

import android.view.View;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    public static GlideRequests getRequestManager(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
