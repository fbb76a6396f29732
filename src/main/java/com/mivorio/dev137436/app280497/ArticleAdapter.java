/*
 * Shows a cursor's rows in a RecyclerView, inflating rss_list_item for each row. The
 * ItemBindingUtils supplied by the click listener binds each row's title, date and thumbnail.
 * swapCursor replaces the data and setToolbarColor sets the share tint, and both redraw every row.
 * A click moves the cursor to the holder's current adapter position before handing cursor and
 * position to a listener, so the listener reads that row's columns directly. The class is
 * abstract, so a subclass supplies the concrete adapter and can use context and showImages.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a feed's items (title, date, thumbnail, share button) over a cursor. The screen that
 * handles the clicks also says how a row is bound (getItemBindingUtils).
 */
public abstract class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ViewHolder> {

    /**
     * Receives row clicks and also provides the binder used for every row, so it has to be
     * non-null by the time rows are bound.
     */
    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);

        ItemBindingUtils getItemBindingUtils();
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Divider {
        public final TextView title;
        public final TextView date;
        public final ImageView thumbnail;
        public final ImageView share;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            share = (ImageView) itemView.findViewById(R.id.share);
        }

        /**
         * Every row reports its divider as visible to the decoration.
         */
        public boolean isDividerVisible() {
            return true;
        }
    }

    protected final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    protected final boolean showImages;
    /**
     * Null until swapCursor is called, and the adapter counts zero rows until then.
     */
    private Cursor cursor;
    /**
     * 0 means no tint has been set, so the share icon keeps its own colour.
     */
    private int toolbarColor;

    protected ArticleAdapter(Context context, OnItemClickListener clickListener, OnItemShareListener shareListener, boolean showImages) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showImages = showImages;
    }

    protected ItemBindingUtils getItemBindingUtils() {
        return clickListener.getItemBindingUtils();
    }

    public void swapCursor(Cursor newCursor) {
        // The previous cursor is not closed here.
        cursor = newCursor;
        notifyDataSetChanged();
    }

    /**
     * Tints the rows' share buttons with the screen's toolbar colour.
     */
    public void setToolbarColor(int color) {
        toolbarColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attach adds a divider decoration to the RecyclerView that is attached.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is read at click time rather than captured when the holder is
                // built, because a holder is reused for different rows. While a row is being
                // removed the position is NO_POSITION (-1), and moveToPosition(-1) returns false,
                // so that click is ignored.
                int position = holder.getAdapterPosition();
                if (clickListener != null && cursor != null && cursor.moveToPosition(position)) {
                    clickListener.onItemClick(cursor, position);
                }
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Same guard as the row click; the button is hidden when there is no share
                // listener, so it is only clickable when shareListener is set.
                if (cursor != null && cursor.moveToPosition(position)) {
                    shareListener.onItemShare(cursor, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions the cursor before binding, so the binder reads this row's columns.
        cursor.moveToPosition(position);
        getItemBindingUtils().bind(holder, cursor, showImages);
        holder.share.setVisibility(shareListener == null ? View.GONE : View.VISIBLE);
        // A zero colour leaves the tint as it was, so a reused holder keeps whatever tint it last
        // had.
        if (toolbarColor != 0) {
            ImageViewCompat.setImageTintList(holder.share, ColorStateList.valueOf(toolbarColor));
        }
    }
}
