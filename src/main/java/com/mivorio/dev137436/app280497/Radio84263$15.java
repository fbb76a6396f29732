package com.mivorio.dev137436.app280497;

final class Radio84263$15 implements StreamInfoTask.DownloadCallback {
	final Radio84263 radio;
	final AudioItem item;

	Radio84263$15(Radio84263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int resultCode) {
		// Only codes -3 and -1 keep the message text in lastBadHtml. Other codes are ignored.
		switch (resultCode) {
			case -3:
			case -1:
				radio.lastBadHtml = result;
				break;
			default:
				break;
		}
	}
}
