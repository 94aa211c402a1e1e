/*
 * Track info callback that removes dialog 3, fills the owner's trackInfo fields, and shows dialog
 * 2. Title and description always come from the item, the shoutcast field is always cleared, and
 * the artist, album and year come from the TrackInfo when there is one.
 */
package com.mivorio.dev731714.app796862;

final class Audio622905$17 implements TrackInfoCallback {
	final Audio622905 owner;
	final AudioItem item;

	Audio622905$17(Audio622905 audio, AudioItem item) {
		owner = audio;
        this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: loading track info, dialog 2: track info
        owner.removeDialog(3);
        Audio622905.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty strings rather than keeping
        // the values from an earlier item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio622905.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio622905.access$5500(owner);
        owner.showDialog(2);
    }

}
