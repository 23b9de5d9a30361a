/*
 * Turns a drawable resource into a Bitmap: bitmap drawables hand back their own bitmap, while
 * framework and support-library vector drawables are drawn onto a new ARGB_8888 bitmap of the
 * requested size.
 */
package com.app.comroads.comroads.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

public class BitmapUtils {

    public static Bitmap getBitmapFromResource(Context context, int drawableId,
                                               int width, int height) {
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable) {
            // Width and height are ignored on this path; the result is the drawable's own bitmap
            // at its own size.
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof android.support.graphics.drawable.VectorDrawableCompat) {
            return vectorCompatToBitmap((android.support.graphics.drawable.VectorDrawableCompat) drawable, width, height);
        } else if (drawable instanceof VectorDrawable) {
            return vectorToBitmap((VectorDrawable) drawable, width, height);
        } else {
            // Any other drawable type, such as a shape or layer drawable, is rejected.
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable, int width, int height) {
        // Width and height must be positive or createBitmap throws; the vector is stretched to
        // fill the full width and height of the canvas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap vectorCompatToBitmap(android.support.graphics.drawable.VectorDrawableCompat vectorCompatDrawable, int width, int height) {
        // Same steps as vectorToBitmap for the support-library vector type, which is not a
        // VectorDrawable subclass and so needs its own branch.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorCompatDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorCompatDrawable.draw(canvas);
        return bitmap;
    }
}
