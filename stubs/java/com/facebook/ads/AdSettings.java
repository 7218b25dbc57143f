/*
 * Stand-in for the ad network's AdSettings: the ad network is not rebuilt here. It only keeps the
 * test device ids that the app hands it.
 */
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {

    static final Set<String> testDevices = new LinkedHashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        // This stub only records the hash; in the real ad SDK, addTestDevice makes that device
        // receive test ads.
        testDevices.add(deviceIdHash);
    }
}
