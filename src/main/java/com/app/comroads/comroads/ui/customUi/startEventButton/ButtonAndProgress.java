/*
 * Draws a logo bitmap surrounded by a ring-shaped progress indicator. While progress is above
 * zero, it draws a full background ring and an arc sweeping progress/100·360 degrees. Every size
 * scales with sizePercent: the logo is reloaded at the scaled size, the ring width is
 * progressStrokeWidth·sizePercent, and the measured size is the logo plus that ring width on each
 * side. setProgress and setSizePercent recompute the paints, arc rectangles and shadow bounds that
 * depend on these values, and the logo must be loaded before any of them because they read its
 * size.
 */
package com.app.comroads.comroads.ui.customUi.startEventButton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.AppStyleables;
import com.app.comroads.comroads.utils.BitmapUtils;
import com.app.comroads.comroads.utils.ColorUtils;
import com.app.comroads.comroads.utils.DisplayUtils;

public class ButtonAndProgress extends View {

    private Bitmap logo;
    private int logoResId;
    private int logoWidthDp;
    private int logoHeightDp;

    /**
     * Read by the enclosing layout to shape its outline.
     */
    private Rect shadowBounds;

    private Paint backgroundPaint;
    private Paint progressPaint;

    private int progressStrokeWidth;

    private RectF outerArcBounds;
    private RectF innerArcBounds;

    /**
     * On a 0–100 scale; 0 hides the ring.
     */
    private float progress = 0.f;
    private float sizePercent = 1.0f;

    public ButtonAndProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public float getProgress(){
        return progress;
    }

    public int getProgressWidthActual() {
        // Truncates toward zero, e.g. 15 px at 0.5 gives 7.
        return (int) (progressStrokeWidth * sizePercent);
    }

    public void setProgress(float toProgress){
        // A value of 100 or more is stored as 0, which hides the ring.
        progress = (toProgress >= 100.0f ? 0.0f : toProgress);
        // The shadow rectangle depends on whether progress is above zero, so it is recomputed
        // here.
        shadowBounds = computeShadowBounds(shadowBounds);
        invalidate();
    }

    public void setSizePercent(float toSizePercent){
        sizePercent = toSizePercent;
        // The logo is reloaded first because the arc and shadow bounds below read its new size.
        loadLogo();

        backgroundPaint.setStrokeWidth(getProgressWidthActual());
        // The progress stroke is one scaled dp thinner than the background ring.
        progressPaint.setStrokeWidth(getProgressWidthActual() - (int) (DisplayUtils.dpToPx(1) * sizePercent));

        updateArcBounds();
        shadowBounds = computeShadowBounds(shadowBounds);
    }

    public int getLogoWidth() {
        return logo.getWidth();
    }

    public int getLogoHeight() {
        return logo.getHeight();
    }

    public Rect getShadowBounds() {
        return shadowBounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0) {
            canvas.drawArc(outerArcBounds, 137, 360, false, backgroundPaint);

            // For example, progress 35 sweeps 126 degrees.
            float progressAngle = progress / 100.0f * 360.0f;
            canvas.drawArc(innerArcBounds, 137, progressAngle, false, progressPaint);
        }

        // Inset by one ring width on both axes, so the ring surrounds the logo.
        canvas.drawBitmap(logo, getProgressWidthActual(), getProgressWidthActual(), null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a 128 px logo with a 10 px ring measures 148 px.
        setMeasuredDimension(logo.getWidth() + getProgressWidthActual() * 2, logo.getHeight() + getProgressWidthActual() * 2);
    }

    private void initAttributes(Context context, AttributeSet attributeSet){
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        logoResId = R.drawable.ic_overlay_reg;
        // These hold pixel values converted from dp, before sizePercent scaling.
        logoWidthDp = (int) DisplayUtils.dpToPx(64);
        logoHeightDp = (int) DisplayUtils.dpToPx(64);

        progressStrokeWidth = (int) DisplayUtils.dpToPx(5);

        if (attributeSet != null) {
            final TypedArray eventButtonsAttributes = context.getTheme().obtainStyledAttributes(attributeSet, AppStyleables.EventButtonStyleable.EventButton, 0, 0);

            logoResId = eventButtonsAttributes.getResourceId(6, logoResId);

            progressStrokeWidth = eventButtonsAttributes.getDimensionPixelSize(9, progressStrokeWidth);

            logoWidthDp = eventButtonsAttributes.getDimensionPixelSize(8, logoWidthDp);
            logoHeightDp = eventButtonsAttributes.getDimensionPixelSize(7, logoHeightDp);

            eventButtonsAttributes.recycle();
        }

        // Must come before updateArcBounds and computeShadowBounds, which read the logo's size.
        loadLogo();
        
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(getProgressWidthActual());
        backgroundPaint.setColor(ColorUtils.getColor(context, R.color.progress_not_done));

        float oneDpPx = DisplayUtils.dpToPx(1);
        int progressWidth = getProgressWidthActual() - (int) oneDpPx;
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setColor(ColorUtils.getColor(context, R.color.progress_done));

        updateArcBounds();

        shadowBounds = new Rect();
        shadowBounds = computeShadowBounds(shadowBounds);

        if (isInEditMode()) {
            setProgress(35.0f);
        }
    }

    private int getLogoWidthActual() {
        // Never below 1 px, so the bitmap size stays positive even at a sizePercent of 0.
        return Math.max(1, (int) (logoWidthDp * sizePercent));
    }

    private int getLogoHeightActual() {
        return Math.max(1, (int) (logoHeightDp * sizePercent));
    }

    private void loadLogo() {
        logo = BitmapUtils.getBitmapFromResource(getContext(), logoResId, getLogoWidthActual(), getLogoHeightActual());
    }

    private void updateArcBounds() {
        // Strokes are centred on the path, so insetting by half the ring width keeps the outer
        // ring inside the view; with a 10 px ring the inset is 5 px.
        outerArcBounds = new RectF(getProgressWidthActual() / 2, getProgressWidthActual() / 2,
                logo.getWidth() + getProgressWidthActual() * 2 - getProgressWidthActual() / 2,
                logo.getHeight() + getProgressWidthActual() * 2 - getProgressWidthActual() / 2);

        // Insetting by half of (ring + 1 dp) places the thinner stroke between 1 dp from the edge
        // and the logo; with a 10 px ring and 2 px dp, the inset is 6 and the 8 px stroke covers 2
        // to 10.
        innerArcBounds = new RectF((getProgressWidthActual() + getOneDpActual()) / 2, (getProgressWidthActual() + getOneDpActual()) / 2,
                logo.getWidth() + getProgressWidthActual() * 2 - (getProgressWidthActual() + getOneDpActual()) / 2,
                logo.getHeight() + getProgressWidthActual() * 2 - (getProgressWidthActual() + getOneDpActual()) / 2);
    }

    private int getOneDpActual() {
        return (int) (DisplayUtils.dpToPx(1) * sizePercent);
    }

    private Rect computeShadowBounds(Rect toCurrent) {
        // With progress showing, the shadow covers the whole view; otherwise it matches exactly
        // the logo's rectangle inside the ring.
        toCurrent.set((progress > 0) ? 0 : getProgressWidthActual(),
                (progress > 0) ? 0 : getProgressWidthActual(),
                (progress > 0) ? logo.getWidth() + getProgressWidthActual() * 2 : logo.getWidth() + getProgressWidthActual(),
                (progress > 0) ? logo.getHeight() + getProgressWidthActual() * 2 : logo.getHeight() + getProgressWidthActual());

        return toCurrent;
    }
}
