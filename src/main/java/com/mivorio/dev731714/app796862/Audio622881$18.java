/*
 * Shows track info for an item from its title and description alone, with artist, album, year and
 * shoutcast empty; the steps match Audio622881$17 given a null result.
 */
package com.mivorio.dev731714.app796862;

final class Audio622881$18 implements Runnable {
    final Audio622881 outer;
    final AudioItem item;

    Audio622881$18(Audio622881 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoState();
        outer.showDialog(2);
    }
}
