/*
 * Fills the owner's track-info fields from the track and the looked-up result, refreshes the
 * views, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622883$17 implements TrackInfoCallback

{

    final Audio622883 owner;
    final AudioItem track;


    Audio622883$17(final Audio622883 audio, final AudioItem item)
    {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = track.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (result != null)
        {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // This runs only after every field is set and the views are updated, unlike
        // Audio622883$18, which calls it first.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
