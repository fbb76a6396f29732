/*
 * Fills one list row from the current cursor row: it sets the title and the relative date, then
 * either hides the thumbnail or loads it with Glide. Glide loads from the entry's content URI when
 * its saved file still exists on disk, and from the remote address otherwise.
 */
package com.mivorio.dev137436.app280497;

import android.content.ContentUris;
import android.database.Cursor;
import android.view.View;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Date;

/**
 * Title, the date relative to now, and the thumbnail: the file the service saved for the entry
 * (read through RSSFeedProvider.openFile) or else the thumbnail's address.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    public void bind(ArticleAdapter.ViewHolder holder, Cursor cursor, boolean showImages) {
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date date = DateUtils2.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A missing or unparseable pubdate leaves the date blank instead of throwing.
        holder.date.setText(date == null ? "" : DateUtils2.formatRelativeDate(date, new Date()));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        if (!showImages || thumb == null || thumb.equals("")) {
            // Clearing cancels any load still pending for a recycled row, so that row cannot show
            // another entry's image.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setVisibility(View.GONE);
            return;
        }
        holder.thumbnail.setVisibility(View.VISIBLE);
        // Unlike the other columns, which throw when absent, _data is optional.
        int dataIndex = cursor.getColumnIndex("_data");
        String data = dataIndex == -1 ? null : cursor.getString(dataIndex);
        if (data != null && !data.equals("") && new File(data).exists()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            Glide.with(holder.itemView.getContext()).load(ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, id))
                    .into(holder.thumbnail);
        } else {
            Glide.with(holder.itemView.getContext()).load(thumb).into(holder.thumbnail);
        }
    }
}
