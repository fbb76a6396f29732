/*
 * Forwards a StreamInfoTask result for one item to Radio84263.showTrackInfo, and records the url
 * for error codes -1 and -3.
 */
package com.mivorio.dev137436.app280497;

final class RadioStreamInfoCallback implements StreamInfoTask.DownloadCallback {
	final Radio84263 radio;
	final AudioItem item;

	RadioStreamInfoCallback(Radio84263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				// Replaces any earlier bad url; nothing else is recorded.
				radio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
