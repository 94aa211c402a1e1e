package com.mivorio.dev731714.app796862;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track's URL in the cache and in the player, the
 * flag that its file is in the cache, and that file's name inside the cache directory.
 */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    // the playback position to resume from
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
