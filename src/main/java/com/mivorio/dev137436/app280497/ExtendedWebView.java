/*
 * Adds to the nested-scrolling web view a check of whether its content can still scroll left or
 * right, using the horizontal scroll offset, range and visible extent.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
  public ExtendedWebView(Context context) {
    super(context);
  }

  public ExtendedWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Whether the content can scroll horizontally; a negative direction checks towards the left.
  public final boolean canScrollSideways(int direction) {
      final int offset = computeHorizontalScrollOffset();
      final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
      if (range == 0) return false;
      if (direction < 0) {
          return offset > 0;
      } else {
          // The last pixel counts as the end: with range 500, offset 499 already reports no
          // further scrolling right.
          return offset < range - 1;
      }
    }
}
