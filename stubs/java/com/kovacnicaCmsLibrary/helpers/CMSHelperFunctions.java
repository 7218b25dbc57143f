/*
 * Stand-in for the ad and cross-promotion service's helper functions.
 */
package com.kovacnicaCmsLibrary.helpers;

import android.content.Context;

public class CMSHelperFunctions {

    /** True only when Google Play's store installed this app. */
    public static boolean checkFromGooglePlay(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equals(installer);
    }
}
