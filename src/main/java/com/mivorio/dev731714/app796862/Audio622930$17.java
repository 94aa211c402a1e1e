/*
 * TrackInfoCallback that fills the outer object's track info fields from the item and the returned
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622930$17
implements TrackInfoCallback
{
    Audio622930$17(Audio622930 audio622930, AudioItem audioItem)
    {
        outer = audio622930;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings. The title and description always come from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared and the scroll offset reset to 0 for each new
        // track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoShowing = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    final Audio622930 outer;
    final AudioItem item;
}
