/*
 * Receives a StreamInfoTask result for one audio item and passes it to the owner's showTrackInfo;
 * on response code -3 or -1 it keeps the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class StreamInfoCallback implements StreamInfoTask.Callback {
	final AudioItem item;
	final Audio622906 owner;

	StreamInfoCallback(final Audio622906 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
	    if (responseCode == -3 || responseCode == -1) {
		    this.owner.lastBadHtml = html;
	    }
    }
}
