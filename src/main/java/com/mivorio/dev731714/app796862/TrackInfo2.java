package com.mivorio.dev731714.app796862;

/**
 * A stream server's status, as its status page 7.html shows it: one line of seven comma separated
 * values, "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title", for example "12,1,40,100,9,128,Artist - Tune". The song title may hold commas itself.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(new String[] {"0", "0", "0", "0", "0", "0", ""});

    final int currentListeners;
    /** Non-zero while the server has a source, i.e. the stream is on air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Takes the seven values in the page's order; a value that is not a number throws
     * NumberFormatException, fewer than seven ArrayIndexOutOfBoundsException.
     */
    TrackInfo2(String[] values) {
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6].trim();
    }

    /**
     * The one instance that stands for "no stream info"; the screens compare it by reference.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The song on air, "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
