package com.mivorio.dev731714.app796862;

/**
 * How the screens hand tracks to the player. STREAM: the playback service plays each track from
 * its asset, file or URL.
 */
public enum PlayerType {
    STREAM
}
