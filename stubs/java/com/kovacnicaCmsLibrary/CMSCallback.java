/*
 * Stand-in for the ad and cross-promotion service's callback interface (see CMSMain).
 */
package com.kovacnicaCmsLibrary;

public interface CMSCallback {

    void nativeAvaiableForActionID(String actionID);

    void takeoverADhiddenForActionID(String actionID);

    void startInterstitialAvaiableForActionID(String actionID);

    void startInterstitialUnavaiableForActionID(String actionID);
}
