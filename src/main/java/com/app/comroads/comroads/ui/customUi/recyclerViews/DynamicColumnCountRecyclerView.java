/*
 * Lays out a RecyclerView as a grid whose span count is recomputed on every measure from the
 * measured width and the columnWidth attribute, which is read once at construction. The inner grid
 * manager reports equal left and right padding of (width − spanCount·columnWidth)/(spanCount + 1),
 * which centres the block of columns. When columnWidth is unset, or the columns already fill the
 * width, it falls back to the view's own padding.
 */
package com.app.comroads.comroads.ui.customUi.recyclerViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 *  RecyclerView with a grid layout whose column count is derived from the columnWidth attribute,
 *  so that there can always be as many columns as fit the view. The leftover width is spread
 *  out as padding around the columns.
 */

public class DynamicColumnCountRecyclerView extends RecyclerView {

    /**
     * -1 means no columnWidth was given, so onMeasure keeps the current span count and the padding
     * falls back to the view's own.
     */
    int columnWidth = -1;
    private ColumnCountLayoutManager columnLayoutManager;

    public DynamicColumnCountRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs){
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with one span; onMeasure replaces it once a width is known.
        columnLayoutManager = new ColumnCountLayoutManager(getContext(), 1);

        setLayoutManager(columnLayoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division floors the count, e.g. 1000 / 300 = 3; Math.max keeps one column
            // when the view is narrower than a column.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            columnLayoutManager.setSpanCount(spanCount); //here we set span count
        }
    }

    private class ColumnCountLayoutManager extends GridLayoutManager {

        public ColumnCountLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public int getPaddingLeft() {
            int bs = DynamicColumnCountRecyclerView.this.columnWidth * getSpanCount();
            // bs is the width all columns take together; with no leftover width there is nothing
            // to spread.
            if (DynamicColumnCountRecyclerView.this.columnWidth <= 0 || bs >= DynamicColumnCountRecyclerView.this.getMeasuredWidth()) {
                return super.getPaddingLeft();
            }
            // Equals the leftover width divided by spanCount + 1, e.g. (1000 − 3·300) / 4 = 25 px.
            return Math.round(DynamicColumnCountRecyclerView.this.getMeasuredWidth() / ((float) getSpanCount() + 1) - (((float) bs) / ((float) getSpanCount() + 1)));
        }

        @Override
        public int getPaddingRight() {
            // The same value is used on both sides so the columns stay centred.
            return getPaddingLeft();
        }
    }
}
