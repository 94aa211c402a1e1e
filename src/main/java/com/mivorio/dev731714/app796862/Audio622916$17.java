/*
 * Track-info callback that closes dialog 3, calls onPrepared, and fills outer's info fields from
 * the captured item and the received info. It then prepares the info dialog, starts playback and
 * shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622916$17
    implements TrackInfoCallback
{

    Audio622916$17(Audio622916 audio622916, AudioItem audioitem)
    {
        outer = audio622916;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.onPrepared();
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            // With no info, these fields are set to empty strings rather than left unchanged, so
            // values from an earlier track are not kept.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        // Called only after every info field has been assigned.
        outer.prepareInfoDialog();
        outer.infoDialogShowing = true;
        outer.playMedia();
        outer.showDialog(2);
    }

    final Audio622916 outer;
    final AudioItem item;
}
