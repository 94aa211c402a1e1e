package com.mivorio.dev731714.app796862;

/**
 * Gets the tags that AssetInfoTask or UrlInfoTask read, on the main thread: null when the file
 * could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
