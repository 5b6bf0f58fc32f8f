package com.alleRel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad service the screens were built with, which
 * can't be had here: it loads no ad, so the ad layout stays empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void refreshAds() {
    }
}
