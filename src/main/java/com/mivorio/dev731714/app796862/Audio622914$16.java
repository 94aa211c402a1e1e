/*
 * Callback that routes one StreamInfoTask outcome back to the Audio622914 instance and the
 * AudioItem it was built with. A result goes to showTrackInfo for that item, while errors only
 * record the returned HTML.
 */
package com.mivorio.dev731714.app796862;

final class Audio622914$16 implements StreamInfoTask.Callback {
    /**
     * Both references are fixed at construction, so each callback serves exactly one item.
     */
    final Audio622914 outer;

    final AudioItem item;

    Audio622914$16(Audio622914 audio622914, AudioItem audioitem) {
        outer = audio622914;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    /**
     * lastBadHtml is stored only for status -3 or -1. Other codes are ignored.
     */
    @Override
    public final void onError(String html, int status) {
        if (status == -3) {
            outer.lastBadHtml = html;
        }
        if (status == -1) {
            outer.lastBadHtml = html;
        }
    }
}
