/*
 * Puts 8 dp around each RecyclerView item, with top space only on the first, so each gap between
 * items is 8 dp, not 16.
 */
package com.app.comroads.comroads.ui.screens.feed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.comroads.comroads.utils.DisplayUtils;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public ItemSpacingDecoration() {
        spacing = (int) DisplayUtils.dpToPx(8);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position gets -1 here and is treated as not first.
        boolean firstItem = parent.getChildAdapterPosition(view) == 0;

        outRect.top = firstItem ? spacing : 0;
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
    }
}
