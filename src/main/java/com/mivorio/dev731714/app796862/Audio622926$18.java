/*
 * Shows the owner's track info dialog for one item with only its title and description, leaving
 * the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev731714.app796862;

final class Audio622926$18
	implements Runnable
{
	private final Audio622926 owner;
	private final AudioItem item;

	Audio622926$18(Audio622926 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, while the lookup callback
		// prepares it afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
