/*
 * Runnable that shows dialog 2 for an item with no track info: it removes dialog 3, takes title
 * and description from the item, and sets artist, album, year and shoutcast to empty strings
 * before setting showingTrackInfo and calling showDialog(2).
 */
package com.mivorio.dev731714.app796862;

final class Audio622905$18 implements Runnable {
	final Audio622905 owner;
    final AudioItem item;

	Audio622905$18(Audio622905 audio, AudioItem item) {
		owner = audio;
        this.item = item;
	}
	
    @Override
    public final void run() {
        // dialog 3: loading track info, dialog 2: track info
        owner.removeDialog(3);
        Audio622905.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio622905.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio622905.access$5500(owner);
        owner.showDialog(2);
    }
}
