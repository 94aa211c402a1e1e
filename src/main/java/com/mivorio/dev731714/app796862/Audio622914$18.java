package com.mivorio.dev731714.app796862;

final class Audio622914$18 implements Runnable {
    final Audio622914 outer;

    final AudioItem item;

    Audio622914$18(Audio622914 audio622914, AudioItem audioitem) {
        outer = audio622914;
        item = audioitem;
    }

    /**
     * Shows the item's own title and description with empty details. The pending track info is
     * cleared before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio622914.hideTrackInfoLoading(outer);
        Audio622914.clearPendingTrackInfo(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio622914.refreshTrackInfoViews(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
