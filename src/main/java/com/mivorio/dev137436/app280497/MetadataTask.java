/*
 * Reads tag metadata from an asset on an AsyncTask background thread and passes it to a
 * MetadataListener on the main thread. doInBackground feeds the first descriptor to a
 * MediaMetadataRetriever and builds a Metadata object. Any failure, or a null first descriptor,
 * returns Metadata.empty() instead of null. Cancelling the task clears the listener, and
 * onPostExecute also checks isCancelled, so a cancelled task delivers nothing.
 */
package com.mivorio.dev137436.app280497;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Task to load asset metadata.
 */
public final class MetadataTask
        extends AsyncTask<AssetFileDescriptor, Void, Metadata>
        implements TrackInfoTask
{
    private MetadataListener listener;

    public MetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    private static Metadata loadMetadata(AssetFileDescriptor... assets)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, so callers must pass at least one.
        if (assets[0] != null)
        {
            try
            {
                final AssetFileDescriptor asset = assets[0];
                // The offset and length limit reading to this asset's region of the descriptor.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

                final Metadata.MetadataBuilder builder = new Metadata.MetadataBuilder();
                // Artist falls back to album artist when the artist tag is missing. Other fields
                // stay null when their tags are absent.
                return builder
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ?
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                    )
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs after a successful return as well, so the retriever is released on every
                // path that created a data source.
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        // Reached on a null descriptor or after either caught exception.
        return Metadata.empty();
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... params)
    {
        return loadMetadata(params);
    }

    @Override
    protected void onCancelled()
    {
        // Dropping the listener stops a cancelled task from calling it later.
        listener = null;
    }

    @Override
    protected void onPostExecute(Metadata metadata)
    {
        if (!isCancelled() && listener != null)
        {
            listener.onMetadataLoaded(metadata);
        }
    }
}
