package com.mivorio.dev731714.app796862;

final class Audio622891$18
    implements Runnable
{

    Audio622891$18(Audio622891 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as a null TrackInfo, but the dialog is refreshed before the fields are
        // filled and before showingTrackInfo is set.
        audio.removeDialog(3);
        Audio622891.clearTrackInfoLoading(audio);
        Audio622891.refreshTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622891.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio622891 audio;
    final AudioItem item;
}
