/*
 * Track-info callback that removes dialog 3, fills the Audio622898 trackInfo fields from the
 * AudioItem's title and description and from the returned TrackInfo, then sets showingTrackInfo
 * and shows dialog 2. The access$ calls run before and after the fields are filled.
 */
package com.mivorio.dev731714.app796862;

final class Audio622898$17
        implements TrackInfoCallback
{

    final Audio622898 audio;
    final AudioItem item;

    Audio622898$17(Audio622898 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio622898.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty, and the dialog still shows with
        // the item's title and description.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622898.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622898.access$5500(audio);
        audio.showDialog(2);
    }
}
