/*
 * A RecyclerView decoration that pads every item by one fixed pixel amount on all four sides.
 */
package com.soldanor.brainbooster.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same offset, from a dimension resource, on every side of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int itemOffset;

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        // Resolved to whole pixels once, at construction, rather than for each item.
        itemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Set after super, which zeroes outRect, so these values are what apply. Two neighbouring
        // items each add their own offset, so the gap between them is twice the offset.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}
