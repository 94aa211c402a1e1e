package com.mivorio.dev731714.app796862;

import android.content.Context;

/**
 * Names the app for texts that need one, such as the share text when a track has no title. The
 * screens pass -1, or the index from getIndex, for this app: the only one in this build.
 */
public class AppInfo {
    public static int getIndex(Context context) {
        return -1;
    }

    public static String getAppName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
