/*
 * Runnable that shows dialog 2 for a radio item with only its title and description.
 */
package com.mivorio.dev137436.app280497;

final class RadioTrackInfoFallback implements Runnable {
	final Radio84263 radio;
	final AudioItem item;

	RadioTrackInfoFallback(Radio84263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback display that shows only the item's title and description, with the other fields
		// cleared.
		radio.removeDialog(3);
		// The refresh animation is stopped here, unlike in RadioTrackInfoUnavailable.
		radio.stopRefreshAnimation();
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.showingTrackInfo = true;
		// Always shown, even when the item's title or description is null.
		radio.showDialog(2);
	}
}
