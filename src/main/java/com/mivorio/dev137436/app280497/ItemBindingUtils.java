/*
 * Contract for filling an ArticleAdapter row's view holder from the row a cursor points at.
 */
package com.mivorio.dev137436.app280497;

import android.database.Cursor;

/**
 * Fills a list row from the cursor's current item.
 */
public interface ItemBindingUtils {
    void bind(ArticleAdapter.ViewHolder holder, Cursor cursor, boolean showImages);
}
