/*
 * Runnable that closes dialog 3 and shows a long failure toast for radio track info.
 */
package com.mivorio.dev137436.app280497;

import android.widget.Toast;

/**
 * Keeps only the radio, since the message names no item.
 */
final class RadioTrackInfoUnavailable implements Runnable {
	final Radio84263 radio;

	RadioTrackInfoUnavailable(Radio84263 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// No track info fields change here. The user only sees a long toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
