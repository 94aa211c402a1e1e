package com.mivorio.dev731714.app796862;

import android.os.Environment;

/**
 * The device conditions the cache checks before it trusts or fetches files: the cache lives on
 * external storage, so cached files can be read while it is mounted (also read-only) and new
 * downloads can be written only while it is mounted writable.
 */
public class NetworkState {
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
