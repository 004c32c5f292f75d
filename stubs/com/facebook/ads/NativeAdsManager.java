// Stand-in for Facebook Audience Network's NativeAdsManager. It never fills by itself:
// nextNativeAd() answers null unless a test gave ads with giveAd(NativeAd), which it hands out in
// order.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayDeque;

public class NativeAdsManager {

    private static final ArrayDeque<NativeAd> adsGiven = new ArrayDeque<>();

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    /** For tests: an ad that a later nextNativeAd() hands out. */
    public static void giveAd(NativeAd ad) {
        adsGiven.add(ad);
    }

    /** Nothing to fetch: the only ads are the ones a test gave. */
    public void loadAds() {
    }

    public NativeAd nextNativeAd() {
        return adsGiven.poll();
    }
}
