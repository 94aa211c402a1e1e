package com.mivorio.dev731714.app796862;

/**
 * Fallback showing dialog 2 with only the track's own title and description; unlike
 * Audio622883$17, prepareTrackInfoDialog runs before the fields are set.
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
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = track.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
