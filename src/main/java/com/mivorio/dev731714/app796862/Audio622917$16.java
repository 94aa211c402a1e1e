/*
 * Receives a track lookup result for the audio item captured at construction and hands both to
 * Audio622917.access$3300; errors at steps -3 and -1 store their message in lastHtml, and other
 * steps are ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622917$16
implements TrackLookup.ResultListener {

    final /* synthetic */ Audio622917 this$0;
    final /* synthetic */ AudioItem val$currentAudio;

    Audio622917$16(Audio622917 audio622917, AudioItem audioitem) {
        this.this$0 = audio622917;
        this.val$currentAudio = audioitem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio622917.access$3300(this.this$0, this.val$currentAudio, result);
    }

    @Override
    public final void onError(String msg, int step) {
        if (step == -3 || step == -1) {
            this.this$0.lastHtml = msg;
        }
    }
}
