/*
 * Callback bound to an Audio622898 and an AudioItem: stream info is passed with both to
 * Audio622898.access$3300, and an error keeps the returned html in lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622898$16
        implements StreamInfoTask.Callback
{

    final Audio622898 audio;
    final AudioItem item;

    Audio622898$16(Audio622898 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Audio622898.access$3300(audio, item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the html; other error codes are ignored.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
