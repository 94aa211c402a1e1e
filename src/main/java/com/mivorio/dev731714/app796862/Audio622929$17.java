/*
 * On track info arrival, removes dialog 3, fills the activity's trackInfo fields from the item and
 * the result, and then shows dialog 2; title and description always come from the item.
 */
package com.mivorio.dev731714.app796862;

final class Audio622929$17
  implements TrackInfoCallback
{
  final Audio622929 audio;
  final AudioItem item;

  Audio622929$17(Audio622929 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio622929.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio622929.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio622929.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
