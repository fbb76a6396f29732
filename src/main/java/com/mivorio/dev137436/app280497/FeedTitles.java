/*
 * Resolves a section index to its name through AppColors, first asking AppColors for the current
 * section when the index is negative.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;

/**
 * The title of a feed list's section in activity_000_classes; index -1 stands for the section of
 * the calling screen. "" when there is none.
 */
public final class FeedTitles {
    private FeedTitles() {
    }

    public static String getTitle(Context context, int index) {
        if (index < 0) {
            index = AppColors.getSectionIndex(context);
        }
        return index < 0 ? "" : AppColors.getName(context, index);
    }
}
