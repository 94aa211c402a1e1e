/*
 * Passes a stream info result for one item to its owner for display; on error code -3 or -1 it
 * stores the message in the owner's lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622926$16
	implements StreamInfoTask.Callback
{
	private final Audio622926 owner;
	private final AudioItem item;

	Audio622926$16(Audio622926 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo2 result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String message, int errorCode)
	{
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = message;
		}
	}
}
