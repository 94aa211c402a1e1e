package com.mivorio.dev731714.app796862;

final class TrackLoadListener implements StreamInfoTask.Callback {
	final Audio622899 audio;
	final AudioItem item;

	TrackLoadListener(final Audio622899 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult(final TrackInfo2 result) {
		// Shows the result for the item this listener was created for.
		audio.showTrackInfo(item, result);
    }

	@Override
    public final void onError(final String message, final int result) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
        if (result == -3
                || result == -1) {
            audio.lastBadHtml = message;
        }
    }
}
