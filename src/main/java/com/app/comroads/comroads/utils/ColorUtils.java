package com.app.comroads.comroads.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Colour resource lookups.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour of a resource, in the context's theme. */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
