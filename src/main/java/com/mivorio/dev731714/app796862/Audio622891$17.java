package com.mivorio.dev731714.app796862;

final class Audio622891$17
    implements TrackInfoListener
{

    Audio622891$17(Audio622891 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        audio.removeDialog(3);
        Audio622891.clearTrackInfoLoading(audio);
        audio.trackInfoTitle = item.title;
        // A null result gives blank artist, album and year instead of nulls. Title and description
        // always come from the item.
        if(trackinfo == null)
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } else
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622891.updateTrackInfoViews(audio);
        // Set before the refresh and showDialog(2) so both see the info as showing.
        audio.showingTrackInfo = true;
        Audio622891.refreshTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    final Audio622891 audio;
    final AudioItem item;
}
