/*
 * A callback bound to an Audio622913 and the AudioItem being queried. A result is handed to
 * showTrackInfo with that item. Error codes -3 and -1 both store the returned text in
 * lastPageHtml, and other codes are ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622913$16 implements StreamInfoTask.Callback {
    @Override
    public final void onResult(TrackInfo2 trackResult) {
        outer.showTrackInfo(item, trackResult);
    }

    Audio622913$16(Audio622913 audio622913, AudioItem audioitem) {
        outer = audio622913;
        item = audioitem;
    }

    final Audio622913 outer;
    final AudioItem item;

    @Override
    public final void onError(String result, int code) {
    	if (code == -3) {
    		outer.lastPageHtml = result;
    	}
        else if (code == -1) {
    		outer.lastPageHtml = result;
        }
    }
}
