/*
 * Combines a ButtonAndProgress and a Bubble into one view, with the bubble pinned to the top-right
 * corner and overlapping the button. The layout is the button's measured size plus extraWidth and
 * extraHeight, minus one ring width. The button sits at the bottom-left, and the bubble's right
 * edge meets the layout's right edge. Public setters forward to the two children; setSizePercent
 * also requests a layout because the button's size changes. On every size change the oval outline
 * is rebuilt from the button's shadow bounds.
 */
package com.app.comroads.comroads.ui.customUi.startEventButton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import com.app.comroads.comroads.AppStyleables;
import com.app.comroads.comroads.utils.DisplayUtils;

public class EventButtonLayout extends ViewGroup {

    private ButtonAndProgress button;
    private Bubble bubble;

    /**
     * Room added above and to the right of the button for the bubble; it includes one ring width
     * that measuring subtracts again.
     */
    private int extraHeight;
    private int extraWidth;

    public float getProgress() {
        return button.getProgress();
    }

    public void setCurrentCount(int toCount) {
        bubble.setCurrentCount(toCount);
    }

    public void setProgress(float toProgress){
        button.setProgress(toProgress);
    }

    public void setSizePercent(float toSizePercent){
        button.setSizePercent(toSizePercent);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(button, widthMeasureSpec, heightMeasureSpec);
        int buttonWidth = button.getMeasuredWidth();
        int buttonHeight = button.getMeasuredHeight();

        // The bubble's measured size is not added here; it must fit inside the extra space.
        measureChild(bubble, widthMeasureSpec, heightMeasureSpec);

        // For example, a 148 px button with a 10 px ring and extraWidth 30 gives 168 px.
        setMeasuredDimension(buttonWidth + extraWidth - button.getProgressWidthActual(), buttonHeight + extraHeight - button.getProgressWidthActual());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int buttonHeight = button.getMeasuredHeight();
        int buttonWidth = button.getMeasuredWidth();

        int myHeight = buttonHeight + extraHeight - button.getProgressWidthActual();
        int myWidth = buttonWidth + extraWidth - button.getProgressWidthActual();

        // The button is pushed down by extraHeight minus the ring width and ends at the bottom
        // edge, leaving the extra width free on its right.
        button.layout(0, extraHeight - button.getProgressWidthActual(), buttonWidth, myHeight);

        int bubbleHeight = bubble.getMeasuredHeight();
        int bubbleWidth = bubble.getMeasuredWidth();

        // The top-right corner, so the bubble overlaps the button's upper-right area.
        bubble.layout(myWidth - bubbleWidth, 0, myWidth, bubbleHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // This Rect is a copy of the button's. It is shifted by the same offset the button gets
        // in onLayout, so the outline follows the button.
        Rect shadowBounds = new Rect(button.getShadowBounds());
        shadowBounds.top += extraHeight - button.getProgressWidthActual();
        shadowBounds.bottom += extraHeight - button.getProgressWidthActual();

        setOutlineProvider(new OvalOutlineProvider(shadowBounds));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only MarginLayoutParams are accepted.
        return p instanceof ViewGroup.MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The incoming params are discarded and replaced by wrap_content defaults.
        return generateDefaultLayoutParams();
    }

    public EventButtonLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs){
        // Both children read the same styleable from the same attributes.
        button = new ButtonAndProgress(context, attrs);
        bubble = new Bubble(context, attrs);

        // Starting at one ring width makes the subtraction in onMeasure and onLayout cancel out,
        // so the net extra space is the dp amounts added below.
        extraHeight = button.getProgressWidthActual();
        extraWidth = button.getProgressWidthActual();

        addView(button);
        addView(bubble);

        if (attrs != null) {
            final TypedArray eventButtonsAttributes = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.EventButtonStyleable.EventButton, 0, 0);
            // An attribute value replaces the whole extra, ring width included; without one, the
            // default adds 4 dp and 10 dp.
            extraHeight = eventButtonsAttributes.getDimensionPixelSize(3, extraHeight + (int) DisplayUtils.dpToPx(4));
            extraWidth = eventButtonsAttributes.getDimensionPixelSize(1, extraWidth + (int) DisplayUtils.dpToPx(10));
            eventButtonsAttributes.recycle();
        }
        else {
            extraHeight += DisplayUtils.dpToPx(4);
            extraWidth += DisplayUtils.dpToPx(10);
        }
    }

    /**
     * Reports an oval filling the given rectangle as the view's outline.
     */
    private static class OvalOutlineProvider extends ViewOutlineProvider {

        private Rect bounds;

        OvalOutlineProvider(Rect bounds) {
            this.bounds = bounds;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(bounds);
        }
    }
}
