/*
 * The Radio84263 version of the podcast metadata callback. It fills the radio's track info fields
 * from the item and the loaded metadata, and then opens dialog 2.
 */
package com.mivorio.dev137436.app280497;

/**
 * Given the item the user asked about, so the title and description come from that item even after
 * playback has moved on.
 */
final class RadioMetadataListener implements MetadataListener {
	final Radio84263 radio;
	final AudioItem item;

	RadioMetadataListener(Radio84263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		// Dialog 3 and the refresh animation are closed first, so neither stays up behind dialog
		// 2.
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = this.item.title;
		// With no metadata, the fields are cleared rather than left over from an earlier track.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Fields are set before the dialog is reset and shown, so it reads the new values.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
