/*
 * Reserves space for a divider drawable before RecyclerView children whose view holder asks for
 * one, and draws it there, along either a vertical or a horizontal LinearLayoutManager axis. The
 * constructor reads the theme's list divider and a padding dimension. getItemOffsets adds the
 * divider thickness plus padding before an opted-in item, and extra offset at the first counted
 * item and the last item. onDraw paints the divider at the leading edge of each attached child
 * after the first. Both paths ask isDividerVisible, which prefers the holder's Divider answer and
 * otherwise falls back to hasDividerFilter.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView.ItemDecoration that controls when dividers should be drawn above each
 * visible child.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * This single-entry attribute array makes obtainStyledAttributes return the theme's
     * android:listDivider at index 0.
     */
    private static final int[] ATTRS = new int[] {
        android.R.attr.listDivider
    };
    /**
     * The intrinsic height of this drawable (vertical) or its width (horizontal) is the divider
     * thickness used both when reserving space and when drawing.
     */
    private Drawable divider;
    /**
     * This is the extra gap at the start of the first counted item and the end of the last item,
     * initialised to the same material_padding value as dividerPadding.
     */
    private int dividerOffset;
    /**
     * This padding is added to the start offset whenever a divider is reserved before an item, so
     * the content sits clear of the line.
     */
    private int dividerPadding;
    private boolean hasDividerFilter;
    /**
     * Holds LinearLayoutManager.VERTICAL or HORIZONTAL, as checked in the constructor; it selects
     * top/bottom versus left/right in both offsets and drawing.
     */
    private int orientation;

    /**
     * When true, position 1 rather than 0 gets the leading dividerOffset in getItemOffsets; the
     * constructor sets it to true.
     */
    private boolean showFirstDivider;

    /**
     * Interface for controlling which items have dividers.
     */
    public interface Divider {
        /**
         * Returns true if a divider is drawn above this item.
         */
        boolean isDividerVisible();
    }

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link android.support.v7.widget.RecyclerView}.
     */
    public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs, final int orientation) {
        // The drawable must be read before recycle, because a recycled TypedArray must not be used
        // again.
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        // Any other value is rejected, so the later branches can assume one of the two
        // orientations.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        showFirstDivider = true;

        final Resources res = context.getResources();
        // The resource value is converted to whole pixels by truncation, so for example 16.6px
        // becomes 16.
        dividerOffset = dividerPadding = res.getDimensionPixelOffset(R.dimen.material_padding);
    }

    /**
     * Retrieves the divider state for the specified {@link android.view.View}.
     */
    private boolean isDividerVisible(final View view, final RecyclerView parent) {
        // Holders that implement Divider decide per item; every other holder gets the shared
        // default.
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Divider) {
            return ((Divider) viewHolder).isDividerVisible();
        }
        return hasDividerFilter;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // Position 0 never reserves a divider (see itemPosition > 0 below), so with
        // showFirstDivider the leading offset moves to position 1.
        final int firstItem = showFirstDivider ? 1 : 0;
        final int startOffset;
        final int endOffset;
        // Example: with dividerOffset 16 and showFirstDivider true, position 1 gets start 16 and
        // end 0, the last position gets start 0 and end 16, and all others get 0 and 0. In a
        // two-item list, position 1 hits the first branch, so its end offset stays 0.
        if (itemPosition == firstItem) {
            startOffset = dividerOffset;
            endOffset = 0;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            endOffset = dividerOffset;
            startOffset = 0;
        } else {
            endOffset = 0;
            startOffset = 0;
        }

        // Position 0 never reserves divider space, even if its holder implements Divider and
        // returns true.
        if (itemPosition > 0 && isDividerVisible(view, parent)) {
            final int startInset = startOffset + dividerPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The top inset is the divider thickness plus padding plus start offset: height 2,
                // padding 16 and start offset 16 give 34, with endOffset at the bottom.
                outRect.set(0, startInset + divider.getIntrinsicHeight(), 0, endOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // This mirrors the vertical case on the left edge, using the divider's intrinsic
                // width.
                outRect.set(startInset + divider.getIntrinsicWidth(), 0, endOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider still keep the first/last offsets along the list axis.
                outRect.set(0, startOffset, 0, endOffset);
            } else {
                outRect.set(startOffset, 0, endOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // Vertical dividers span the parent's width inside its horizontal padding, one per
        // qualifying child.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int topOffset = divider.getIntrinsicHeight();
            // The index counts attached children, not adapter positions, so the first visible
            // child is skipped even when the list is scrolled past position 0.
            for (int i = 1; i < childCount; i++) { // Skip first item
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Translation gets 0.5 added and is then truncated, so the divider follows
                    // item animations. Subtracting topMargin moves the line to the top of the
                    // margin box: translation 3.6, top 100 and margin 8 give 4 + 100 − 8 = 96.
                    final int top = (int) (child.getTranslationY() + .5f) + child.getTop() - params.topMargin;
                    final int bottom = top + topOffset;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its vertical padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int leftOffset = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) { // Skip first item
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // This is the same placement as the vertical case, using translationX, left
                    // and leftMargin.
                    final int left = (int) (child.getTranslationX() + .5f) + child.getLeft() - params.leftMargin;
                    final int right = left + leftOffset;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
