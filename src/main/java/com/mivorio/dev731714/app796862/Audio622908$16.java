/*
 * Receives StreamInfoTask results for one item. Track info is forwarded to
 * Audio622908.showTrackInfo with the owner and item, and the returned HTML is kept on the owner
 * only for response codes -3 and -1.
 */
package com.mivorio.dev731714.app796862;

final class Audio622908$16
implements StreamInfoTask.Callback {
	final Audio622908 owner;
	final AudioItem item;

	Audio622908$16(Audio622908 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(TrackInfo2 trackInfo) {
		Audio622908.showTrackInfo(this.owner, this.item, trackInfo);
	}

	@Override
	public void onError(String html, int responseCode) {
		// Any other response code leaves the owner unchanged.
		if (responseCode == -3 || responseCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
