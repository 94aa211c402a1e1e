/*
 * Shows the track info dialog for an item using only its title and description, the same steps
 * Audio622929$17 takes for a null result.
 */
package com.mivorio.dev731714.app796862;

final class Audio622929$18
  implements Runnable
{
  final Audio622929 audio;
  final AudioItem item;

  Audio622929$18(Audio622929 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio622929.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Empty strings overwrite any artist, album, year or shoutcast values left from an earlier
    // track.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio622929.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio622929.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
