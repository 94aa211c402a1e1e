/*
 * Listener for one AudioItem's lookup: a result goes with the activity and item to
 * Audio622893.access$3300, and an error with code -3 or -1 stores its HTML in lastBadHtml; other
 * codes are ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622893$16 implements TrackLookup.ResultListener {
	final Audio622893 audio;
    final AudioItem item;

    Audio622893$16(Audio622893 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	} 

	@Override
	public final void onResult(TrackResult trackResult) { 
		Audio622893.access$3300(audio, item, trackResult);
        return;
    }

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = html; 
		} 
		return;
    }
}
