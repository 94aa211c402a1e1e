/*
 * Runnable that follows the same steps as the track-info callback when no info is available. It
 * takes the title and URL from the item, blanks the other metadata, starts playback and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622916$18
    implements Runnable
{

    Audio622916$18(Audio622916 audio622916, AudioItem audioitem)
    {
        outer = audio622916;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onPrepared();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.prepareInfoDialog();
        outer.infoDialogShowing = true;
        outer.playMedia();
        outer.showDialog(2);
    }

    final Audio622916 outer;
    final AudioItem item;
}
