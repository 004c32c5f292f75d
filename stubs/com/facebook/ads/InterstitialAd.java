// Stand-in for Facebook Audience Network's InterstitialAd. It never fills by itself: a load ends
// in onError(NO_FILL) on the main looper, unless a test called giveAd() first; then the load ends
// in onAdLoaded. show() displays a loaded ad once (onInterstitialDisplayed); a test ends it with
// dismiss() (onInterstitialDismissed) and can ask isShowing().
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private static int adsGiven;

    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context, String placementId) {
    }

    /** For tests: the next load fills. */
    public static void giveAd() {
        adsGiven++;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adsGiven > 0) {
                adsGiven--;
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(this);
            } else if (listener != null) {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        showing = true;
        if (listener != null)
            listener.onInterstitialDisplayed(this);
        return true;
    }

    /** For tests: whether the ad is on screen. */
    public boolean isShowing() {
        return showing;
    }

    /** For tests: the user closes the ad. */
    public void dismiss() {
        showing = false;
        if (listener != null)
            listener.onInterstitialDismissed(this);
    }
}
