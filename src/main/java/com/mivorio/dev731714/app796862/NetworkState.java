package com.mivorio.dev731714.app796862;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Answers, without a Context, what the cache may do now: whether the device has a network (some
 * interface other than loopback is up), whether cached files can be read (the cache lives on
 * external storage, mounted, also read-only) and whether new downloads can be made (a network and
 * writable storage).
 */
public class NetworkState {
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isDownloadAllowed() {
        return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
