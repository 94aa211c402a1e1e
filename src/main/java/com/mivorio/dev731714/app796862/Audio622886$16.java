/*
 * A metadata callback for one captured AudioItem that passes a successful result to Audio622886
 * through access$3300. On error, the item address is kept for two codes, and any other code is
 * ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622886$16 implements TrackMetadataRetriever.Callback {
	final Audio622886 activity;
	final AudioItem item;
	Audio622886$16(Audio622886 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio622886.access$3300(activity, item, metadata);
	}
	@Override
	public final void onError(String itemAddress, int what) {
		// Remember the address that failed for these error codes
		if(what == -3 || what == -1) {		
			activity.lastFailedUrl = itemAddress;
		}
	}
}
