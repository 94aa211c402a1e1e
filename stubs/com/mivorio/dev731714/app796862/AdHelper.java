package com.mivorio.dev731714.app796862;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: it shows no ad. The screens call it where
 * the app loads its content ad into R.id.contentAdLayout and where it refreshes the ads on a
 * restart; both calls do nothing and the layout stays empty.
 */
public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
