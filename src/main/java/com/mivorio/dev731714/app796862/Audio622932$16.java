/*
 * Passes a stream-info result for one AudioItem to Audio622932.access$3300, and records some
 * errors on the owner.
 */
package com.mivorio.dev731714.app796862;

final class Audio622932$16 implements StreamInfoTask.Callback {
    final /* synthetic */ Audio622932 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio622932$16(Audio622932 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 track) {
        Audio622932.access$3300(this.this$0, this.val$item, track);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; other codes are ignored, leaving streamInfoError
        // as it was.
        if (code == -3 || code == -1) {
            this.this$0.streamInfoError = message;
        }
    }
}
