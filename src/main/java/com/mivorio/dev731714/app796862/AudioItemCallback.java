package com.mivorio.dev731714.app796862;

final class AudioItemCallback implements TrackMetadataLoader.Callback {
	AudioItemCallback(Audio622896 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	final Audio622896 outer;
	final AudioItem item;

	@Override
	public final void onItemResult(TrackMetadata result) {
		Audio622896.access$3300(this.outer, this.item,
				result);
	}

	@Override
	public final void onItemError(String errorMsg, int errorCode) {
		// Only codes -3 and -1 keep the message. Other error codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.trackInfoError = errorMsg;
		}
	}
}
