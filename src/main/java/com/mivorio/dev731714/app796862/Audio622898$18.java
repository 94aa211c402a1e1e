/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, clearing artist,
 * album, year and shoutcast, in the same order of steps as Audio622898$17 uses.
 */
package com.mivorio.dev731714.app796862;

final class Audio622898$18
        implements Runnable
{

    final Audio622898 audio;
    final AudioItem item;

    Audio622898$18(Audio622898 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio622898.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622898.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622898.access$5500(audio);
        audio.showDialog(2);
    }
}
