/*
 * Metadata callback for a podcast item. It copies the item's title and description, plus any
 * artist, album and year, into Podcast5864's track info fields. It then opens dialog 2, which is
 * set up to show them. All the fields are written before showDialog(2), so the dialog never pairs
 * new values with old ones.
 */
package com.mivorio.dev137436.app280497;

/**
 * Fills the track info fields from the loaded metadata, then shows dialog 2.
 */
final class PodcastMetadataListener implements MetadataListener {
    final Podcast5864 podcast;
    final AudioItem item;

    PodcastMetadataListener(Podcast5864 podcast, AudioItem item) {
       this.podcast = podcast;
       this.item = item;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        // Dialog 3 and the loading indicator are closed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.stopRefreshAnimation();
        // The title always comes from the item, never from the metadata.
        podcast.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings rather than null.
        if(metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always blank for a podcast item.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        // The track info dialog opens scrolled to the top, not at the last track's position.
        podcast.trackInfoScrollY = 0;
        podcast.showDialog(2);
    }
}
