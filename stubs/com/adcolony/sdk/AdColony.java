// Stand-in for the AdColony SDK's AdColony. It never fills by itself: a request ends in
// onRequestNotFilled on the main looper, unless a test called giveAd() first; then it ends in
// onRequestFilled with an interstitial.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class AdColony {

    private static int adsGiven;

    /** For tests: the next request fills. */
    public static void giveAd() {
        adsGiven++;
    }

    public static boolean configure(Application application, String appId, String... zoneIds) {
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adsGiven > 0) {
                adsGiven--;
                listener.onRequestFilled(new AdColonyInterstitial(listener));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}
