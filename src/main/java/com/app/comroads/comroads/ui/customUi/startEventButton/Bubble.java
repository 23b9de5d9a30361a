/*
 * Draws a counter badge: a filled circle for one character, or a rounded pill for longer text,
 * with the count text centred inside. setCurrentCount clamps the count, turns it into text (empty
 * for zero, the number up to 99, "99+" above that) and recomputes the text and bubble widths. It
 * requests a new layout only when the text length changes, because the measured size depends only
 * on length. initAttributes must build the paints, font metrics and radius first, since every size
 * is derived from them. The height stays fixed at twice the radius, while the width follows the
 * text.
 */
package com.app.comroads.comroads.ui.customUi.startEventButton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.AppStyleables;
import com.app.comroads.comroads.utils.DisplayUtils;

public class Bubble extends View {

    private int count = 0;
    private String text = "";

    private RectF bubbleBounds;
    private Paint backgroundPaint;

    private int padding;

    private RectF textBounds;
    private Paint textPaint;
    private Paint.FontMetrics fontMetrics;

    private float radius;

    private float maxDigitWidth;

    public Bubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public void setCurrentCount(int newCount) {
        // Negative counts are clamped to 0, which shows no bubble.
        newCount = newCount < 0 ? 0 : newCount;

        int oldCount = count;
        count = newCount;

        updateForCount(oldCount);
    }

    private void updateForCount(int oldCount) {
        int oldLength = countToText(oldCount).length();
        text = countToText(count);

        updateTextBounds();
        updateBubbleWidth();

        // Width is the text length times the widest digit, so a change between counts of the same
        // length keeps the size and only needs a redraw.
        if (oldLength != text.length())
            requestLayout();

        invalidate();
    }

    private String countToText(int count) {
        if (count <= 0)
            return "";

        if (count <= 99)
            return String.valueOf(count);

        return "99+";
    }

    private void updateTextBounds() {
        textBounds.left = 0;
        textBounds.top = 0;

        if (TextUtils.isEmpty(text)) {
            textBounds.right = 0;
            textBounds.bottom = 0;
        } else {
            // width is based on the widest digit, so it does not depend on
            // which digits the counter currently shows
            textBounds.right = maxDigitWidth * text.length();
            // Height is the font's ascent-to-descent span.
            textBounds.bottom = fontMetrics.descent - fontMetrics.ascent;
        }
    }

    /**
     * For example, with radius 10 and a widest digit of 7 px, "5" gives 20 px and "42" gives 20 +
     * 14 = 34 px; empty text gives 0, which hides the bubble.
     */
    private void updateBubbleWidth() {
        int length = text.length();

        if (length == 0)
            bubbleBounds.right = 0;
        else if (length == 1)
            bubbleBounds.right = radius * 2;
        else
            bubbleBounds.right = radius * 2 + textBounds.width();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adding 0.5 before the int cast rounds the float bounds to the nearest pixel.
        setMeasuredDimension((int) (bubbleBounds.width() + 0.5), (int) (bubbleBounds.height() + 0.5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the layout preview a sample count of 3 is shown.
        if (isInEditMode() && count != 3) {
            setCurrentCount(3);
        }

        drawBubble(canvas);
        drawCountText(canvas);
    }

    private void drawBubble(Canvas canvas) {
        if (text.isEmpty())
            return;

        if (text.length() == 1) {
            canvas.drawCircle(radius, radius, radius, backgroundPaint);
        } else {
            canvas.drawRoundRect(bubbleBounds, radius, radius, backgroundPaint);
        }
    }

    private void drawCountText(Canvas canvas) {
        // Puts the midpoint of the font's top-to-bottom box at the vertical centre of the bubble,
        // so the baseline is the centre minus half of (top + bottom).
        float textY = (bubbleBounds.bottom + bubbleBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;

        canvas.drawText(text, getTextX(), textY, textPaint);
    }

    private float getTextX() {
        float textWidth = textPaint.measureText(text);
        // Uses the real width of the current text rather than maxDigitWidth, so narrow digits are
        // still centred exactly.
        return bubbleBounds.width() / 2 - textWidth / 2;
    }

    private void initAttributes(Context context, AttributeSet attributeSet){
        // Pixel defaults, used when no attributes are given or an attribute is absent.
        padding = (int) DisplayUtils.dpToPx(4);
        int textSize = (int) DisplayUtils.dpToPx(12);
        int backgroundColor = Color.RED;
        int textColor = Color.WHITE;

        if (attributeSet != null) {
            final TypedArray eventButtonsAttributes = context.getTheme().obtainStyledAttributes(attributeSet, AppStyleables.EventButtonStyleable.EventButton, 0, 0);

            backgroundColor = eventButtonsAttributes.getColor(0, Color.RED);

            textColor = eventButtonsAttributes.getColor(4, Color.WHITE);
            textSize = eventButtonsAttributes.getDimensionPixelSize(5, textSize);

            padding = eventButtonsAttributes.getDimensionPixelSize(2, padding);
            eventButtonsAttributes.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        bubbleBounds = new RectF();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);

        // The custom font is loaded only outside edit mode; the preview keeps the default
        // typeface.
        if(!isInEditMode())
            textPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.montserrat_bold));

        textPaint.setTextSize(textSize);

        // Taken after the typeface and size are set, so the metrics and everything derived from
        // them match the drawn text.
        fontMetrics = textPaint.getFontMetrics();

        // Half of the text height plus padding above and below; for example, ascent −11, descent 3
        // and padding 4 give (14 + 8) / 2 = 11.
        radius = (fontMetrics.descent - fontMetrics.ascent + padding * 2) / 2;

        textBounds = new RectF();

        bubbleBounds.left = 0;
        bubbleBounds.top = 0;
        bubbleBounds.right = 0;
        bubbleBounds.bottom = radius * 2;

        // Measured after textPaint is fully configured, because later width calculations multiply
        // by this value.
        maxDigitWidth = measureMaxDigitWidth();
    }

    private float measureMaxDigitWidth() {
        String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        float maxWidth = 0;

        for (int i = 0; i < digits.length; i++) {
            float width = textPaint.measureText(digits[i]);

            if (width > maxWidth)
                maxWidth = width;
        }

        return maxWidth;
    }
}
