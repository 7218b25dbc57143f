/*
 * Stand-in for the ad and cross-promotion service: it is not rebuilt here and shows no ads.
 * Interstitials are never shown, the start interstitial is reported unavailable at once, and the
 * native ads handed out are those in nativeAds (none unless a test's own call puts some there).
 */
package com.kovacnicaCmsLibrary;

import android.content.Context;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

import java.util.ArrayList;

public class CMSMain {

    public static final ArrayList<CMSAd> nativeAds = new ArrayList<>();
    public static boolean fromServer, crossPromotion;

    public static void startCMS(boolean cmsFromServer, boolean withCrossPromotion) {
        fromServer = cmsFromServer;
        crossPromotion = withCrossPromotion;
    }

    /** Returns whether an interstitial was shown: never, here. */
    public static boolean showInterstitialForActionID(Context context, String actionID) {
        return false;
    }

    public static void showStartInterstitialForActionID(Context context, String actionID) {
    }

    public static void requestStartInterstitialForActionID(CMSCallback callback, String actionID) {
        callback.startInterstitialUnavaiableForActionID(actionID);
    }

    public static ArrayList<CMSAd> getNativeAdsForActionID(Context context, String actionID) {
        return new ArrayList<>(nativeAds);
    }
}
