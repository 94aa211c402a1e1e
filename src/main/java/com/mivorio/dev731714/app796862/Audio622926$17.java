/*
 * Fills the owner's track fields for one item from the looked-up info, using empty strings when
 * the info is null, and then shows the track info dialog.
 */
package com.mivorio.dev731714.app796862;

final class Audio622926$17
	implements TrackInfoCallback
{
	private final Audio622926 owner;
	private final AudioItem item;

	Audio622926$17(Audio622926 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The title and description always come from the item, never from the lookup.
		owner.trackTitle = item.title;
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
