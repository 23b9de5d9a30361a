/*
 * Sizes a video surface to the video's aspect ratio. setVideoSize stores the frame size and asks
 * for a new layout, and onMeasure then shrinks one side of the space the parent offers so the box
 * keeps that ratio.
 */
package com.app.comroads.comroads.ui.customUi.surfaceViewExt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * SurfaceView for video: once the video size is known it measures itself to the largest size with
 * the video's aspect ratio that fits the space it is given.
 */
public class SurfaceViewExt extends SurfaceView {

    /**
     * Both stay zero until setVideoSize is called, and while either is zero onMeasure keeps the
     * default size.
     */
    private int videoWidth;
    private int videoHeight;

    public SurfaceViewExt(Context context) {
        super(context);
    }

    public SurfaceViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoSize(int width, int height) {
        // Only a real change calls requestLayout, so repeating the same size causes no relayout.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying instead of dividing. Video 1920x1080 in
            // a 1000x1000 space gives 1920000 > 1080000, so the video is wider and height becomes
            // 1000*1080/1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                // The video is narrower than the space, so height stays and width is derived from
                // it; equal ratios leave both sides unchanged.
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
