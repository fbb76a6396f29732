/*
 * Extends ArticleAdapter so that each row it creates gets a fixed thumbnail height, worked out
 * once in the constructor from the screen width and the given aspect ratio.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The RSS list's rows: thumbnails shown when showImages, each as wide as the screen and as high
 * as the aspect ratio ("width:height", e.g. "16:9") makes it.
 */
public class ContentLayoutConfig extends ArticleAdapter {
    private final int thumbnailHeight;

    public ContentLayoutConfig(Context context, OnItemClickListener clickListener, OnItemShareListener shareListener,
                               boolean showImages, String aspectRatio) {
        super(context, clickListener, shareListener, showImages);
        String[] sides = aspectRatio.split(":");
        // The height uses integer math, the height side over the width side: a 1080-pixel-wide
        // screen with "16:9" gives 1080 * 9 / 16 = 607. The string must hold two integers around a
        // colon, or parseInt or the array index throws.
        thumbnailHeight = context.getResources().getDisplayMetrics().widthPixels * Integer.parseInt(sides[1])
                / Integer.parseInt(sides[0]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        holder.thumbnail.getLayoutParams().height = thumbnailHeight;
        return holder;
    }
}
