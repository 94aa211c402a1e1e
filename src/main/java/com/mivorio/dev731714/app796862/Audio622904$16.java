/*
 * Callback for one AudioItem's stream lookup: results go to Audio622904.access$3300 with the item.
 */
package com.mivorio.dev731714.app796862;

final class Audio622904$16 implements StreamInfoTask.Callback {

	final Audio622904 audio;

	final AudioItem item;

	Audio622904$16(Audio622904 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onResult(StreamInfo info) {
		Audio622904.access$3300(audio, item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL in lastFailedUrl; other errors are ignored.
		if (code == -3 || code == -1) {
			audio.lastFailedUrl = url;
		}
	}

}
