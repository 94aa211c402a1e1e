package com.mivorio.dev731714.app796862;

/**
 * Fallback showing dialog 2 with only the track's own title and description; unlike
 * Audio622883$17, access$5500 runs before the fields are set.
 */
final class Audio622883$18 implements Runnable

{

    final Audio622883 owner;
    final AudioItem track;


    Audio622883$18(final Audio622883 audio, final AudioItem item)
    {
        owner = audio;
        track = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio622883.access$5300(owner);
        Audio622883.access$5500(owner);
        owner.trackTitle = track.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        Audio622883.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
