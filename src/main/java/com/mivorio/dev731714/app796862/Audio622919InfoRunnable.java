/*
 * Follows the same steps as Audio622919InfoCallback with a null result: it removes dialog 3,
 * clears the earlier info and resets the scroll. It then copies title and description from the
 * item, blanks the shoutcast field and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

/**
 * Opens the track info dialog from the item alone, with all looked-up fields blank.
 */
final class Audio622919InfoRunnable implements Runnable {

    final Audio622919 outer;
    final AudioItem item;

    Audio622919InfoRunnable(Audio622919 audio622919, AudioItem item) {
        this.outer = audio622919;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoScrollY = 0;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
