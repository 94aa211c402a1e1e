/*
 * Receives looked-up metadata for an item and shows it: closes dialog 3, clears the previous track
 * info, takes title and description from the item and artist, album and year from the result, or
 * blanks when the result is null, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622891$17
    implements TrackInfoCallback
{

    Audio622891$17(Audio622891 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        if(trackinfo == null)
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        } else
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio622891 audio;
    final AudioItem item;
}
