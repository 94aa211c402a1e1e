/*
 * Relays a stream-info result for one AudioItem to Audio622903 together with that item. On error
 * codes -3 or -1 it keeps the HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev731714.app796862;

final class Audio622903$16 implements StreamInfoTask.Callback {

	Audio622903$16(Audio622903 param1, AudioItem param2) {
		outer = param1;
		item = param2;
	}

	@Override
	public final void onItemResult(StreamInfo info)
	{
		Audio622903.access$3300(outer, item, info);
	}

	@Override
	public final void onItemError(String html, int errorCode)
	{
		if (errorCode == -3 ||
			errorCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	private final Audio622903 outer;
	private final AudioItem item;
}
