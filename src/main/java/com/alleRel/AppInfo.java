package com.alleRel;

import android.content.Context;

/**
 * The app's name, which a screen shares when nothing plays.
 */
public class AppInfo {

    // the string resource of the app's name
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getShareText(Context context, int id) {
        return context.getString(id);
    }
}
