/*
 * Draws a swipe-to-delete backdrop behind RecyclerView rows. As a row slides left, a colored
 * background fills the exposed strip at its right edge, with a delete icon at the right and a bold
 * label to the icon's left. Subclasses still supply onSwiped to act on the removal, and onMove
 * returning false refuses reordering. The drawable, paints and text sizes are prepared once in the
 * constructor, so onChildDraw only positions and draws them.
 */
package com.app.comroads.comroads.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import com.app.comroads.comroads.R;

public abstract class SwipeDeleteCallback extends android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback {

  private Drawable icon;
  private ColorDrawable background;
  private Paint clearPaint;
  private TextPaint textPaint;
  private int iconHeight;
  private int iconWidth;
  private String label;
  private float textHeight;
  private float textWidth;
  private float iconMargin;

  public SwipeDeleteCallback(Context context) {
    // no drag directions; swipe towards the start only
    super(0, 16);
    initialize(context);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder x1,
      RecyclerView.ViewHolder x2) {
    return false;
  }

  @Override
  public void onChildDraw(
      Canvas c,
      RecyclerView recyclerView,
      RecyclerView.ViewHolder viewHolder,
      float dX,
      float dY,
      int actionState,
      boolean isCurrentlyActive) {
    View itemView = viewHolder.itemView;
    int itemHeight = itemView.getBottom() - itemView.getTop();
    // A zero offset with no touch in progress counts as a cancelled swipe: no backdrop is drawn,
    // and only the CLEAR paint runs over the span from right plus dX to the right edge, before the
    // default drawing.
    boolean isCanceled = dX == 0f && !isCurrentlyActive;

    if (isCanceled) {
      if (c != null) {
        drawClearRect(
            c,
            itemView.getRight() + dX,
            itemView.getTop(),
            itemView.getRight(),
            itemView.getBottom());
      }
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
      return;
    }

    // dX is negative for a leftward swipe, so right plus dX is the left edge of the exposed strip;
    // a row ending at 1080 swiped by -300 gets background from 780 to 1080.
    background.setBounds(
        itemView.getRight() + (int) dX,
        itemView.getTop(),
        itemView.getRight(),
        itemView.getBottom());
    background.draw(c);

    // The icon is centred vertically, and the local iconMargin equals that vertical gap, so the
    // icon sits as far from the right edge as from the top; a 72-pixel row with a 24-pixel icon
    // gives a gap of 24, so the icon spans right-48 to right-24.
    int iconTop = itemView.getTop() + (itemHeight - iconHeight) / 2;
    int iconMargin = (itemHeight - iconHeight) / 2;
    int iconLeft = itemView.getRight() - iconMargin - iconWidth;
    int iconRight = itemView.getRight() - iconMargin;
    int iconBottom = iconTop + iconHeight;

    icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
    icon.draw(c);

    // this.iconMargin is the 8dp field, not the local gap above, so the label ends 8dp to the left
    // of the icon.
    float textX = iconLeft - this.iconMargin - textWidth;
    // drawText takes a baseline y, so half the text height is added to the row's vertical middle
    // to centre the label; itemHeight / 2 is integer division.
    float textY = itemView.getTop() + itemHeight / 2 + textHeight / 2;
    c.drawText(label, textX, textY, textPaint);

    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  /**
   * onChildDraw reads these fields without null checks, so they must be set before any drawing,
   * which the constructor ensures.
   */
  private void initialize(Context context) {
    icon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);
    iconHeight = icon.getIntrinsicHeight();
    iconWidth = icon.getIntrinsicWidth();
    background = new ColorDrawable(android.support.v4.content.ContextCompat.getColor(context, R.color.swipe_delete_background));
    clearPaint = new Paint();
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    label = context.getString(R.string.swipe_delete_delete);
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(DisplayUtils.spToPx(14f));
    textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    textHeight = DisplayUtils.getTextHeight(label, textPaint);
    textWidth = textPaint.measureText(label);
    iconMargin = DisplayUtils.dpToPx(8);
  }

  private void drawClearRect(Canvas c, float xLeft, float yTop, float xRight, float yBottom) {
    c.drawRect(xLeft, yTop, xRight, yBottom, clearPaint);
  }
}
