/*
 * Shows track info built only from the item: it removes dialog 3, resets the fields, sets the
 * title and description, leaves artist, album, year and shoutcast empty, marks the info ready,
 * refreshes the now-playing text and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622913$18 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetItemsForNowPlayingView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.adjustTrackInfoDescription();
        outer.trackInfoReady = true;
        outer.setNowPlayingDataText();
        outer.showDialog(2);
    }

    Audio622913$18(Audio622913 audio622913, AudioItem audioitem) {
        outer = audio622913;
        item = audioitem;
    }

    final Audio622913 outer;
    final AudioItem item;
}
