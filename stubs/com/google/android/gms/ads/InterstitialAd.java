// Stand-in for Google Mobile Ads' InterstitialAd. It never fills by itself: a load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper, unless a test called giveAd() first;
// then it ends in onAdLoaded. show() puts a loaded ad on screen once; a test ends it with close()
// (onAdClosed) and can ask isShowing().
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private static int adsGiven;

    private AdListener adListener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context) {
    }

    /** For tests: the next load fills. */
    public static void giveAd() {
        adsGiven++;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean filled = adsGiven > 0;
            if (filled) {
                adsGiven--;
                loaded = true;
            }
            if (adListener == null)
                return;
            if (filled)
                adListener.onAdLoaded();
            else
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        showing = true;
    }

    /** For tests: whether the ad is on screen. */
    public boolean isShowing() {
        return showing;
    }

    /** For tests: the user closes the ad. */
    public void close() {
        showing = false;
        if (adListener != null)
            adListener.onAdClosed();
    }
}
