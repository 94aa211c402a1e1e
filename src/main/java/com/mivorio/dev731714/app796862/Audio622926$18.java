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
		// Fallback that shows only the item's title and description, with all other fields blank.
		// Unlike the loaded path, prepareTrackInfoDialog runs before the fields are filled.
		owner.removeDialog(3);
		Audio622926.resetTrackInfoState(owner);
		Audio622926.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio622926.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
