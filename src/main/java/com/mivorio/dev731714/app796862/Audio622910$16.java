/*
 * Handles the result of a stream-info request for one AudioItem: a result goes to showTrackInfo
 * along with that item, while an error only records its message.
 */
package com.mivorio.dev731714.app796862;

final class Audio622910$16 implements StreamInfoTask.Callback {
    final /* synthetic */ Audio622910 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio622910$16(Audio622910 audio622910, AudioItem audioItem) {
        this.this$0 = audio622910;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int statusCode) {
        // Only status codes -3 and -1 store the message; any other error code leaves lastBadHtml
        // unchanged.
        if ((statusCode == -3) || (statusCode == (-1))) {
            this.this$0.lastBadHtml = errorMessage;
        }
    }
}
