/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing the artist, album, year and shoutcast fields and resetting the scroll offset.
 */
package com.mivorio.dev731714.app796862;

final class Audio622930$18
implements Runnable
{
    Audio622930$18(Audio622930 audio622930, AudioItem audioItem)
    {
        outer = audio622930;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Produces the same field values as Audio622930$17 gives for a null TrackInfo.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    final Audio622930 outer;
    final AudioItem item;
}
