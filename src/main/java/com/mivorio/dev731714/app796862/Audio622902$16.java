/*
 * Callback for StreamInfoTask that hands a result to outer.showTrackInfo for the item. On error it
 * stores the message in outer.lastBadHtml for the two listed statuses and ignores all others.
 */
package com.mivorio.dev731714.app796862;

final class Audio622902$16 implements StreamInfoTask.Callback {
	final Audio622902 outer;
	final AudioItem item;

	Audio622902$16(Audio622902 _outer,
				   AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onResult (com.mivorio.dev731714.app796862.TrackInfo2 info) {
		outer.showTrackInfo(item, info);				
	}
	
	@Override
	public final void onError(String msg, int status) {
		// Only these two status codes keep the error message.
		if ((status == -3) ||
			(status == -1))
				outer.lastBadHtml = msg;	
	}
}
