/*
 * Converts dp and sp values to pixels and measures the drawn height of text.
 */
package com.app.comroads.comroads.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

public class DisplayUtils {

    public static float dpToPx(int dp) {
        // Uses the system display metrics rather than an activity's; at density 2.0, 16 dp gives
        // 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static float getTextHeight(String text, Paint paint, Rect bounds) {
        // Writes the tight bounds into the given Rect so callers can reuse one; the height covers
        // the ink of these characters, not the font's line height.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    public static float getTextHeight(String text, Paint paint) {
        return getTextHeight(text, paint, new Rect());
    }
}
