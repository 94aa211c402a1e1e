/*
 * Stream info callback for one AudioItem: a result goes to Audio622905.access$3300 with the owner
 * and item, and for error codes -3 or -1 the returned html is kept in owner.lastBadHtml, while any
 * other error is ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622905$16 implements StreamInfoTask.Callback {
	final Audio622905 owner;
	final AudioItem item;

	Audio622905$16(Audio622905 audio, AudioItem item) {
		owner = audio;
        this.item = item;
	}
	
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio622905.access$3300(owner, item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
