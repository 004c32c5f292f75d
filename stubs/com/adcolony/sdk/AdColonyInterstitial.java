// Stand-in for the AdColony SDK's AdColonyInterstitial: show() puts it on screen once (onOpened);
// a test ends it with close() (onClosed) and can ask isShowing().
package com.adcolony.sdk;

public class AdColonyInterstitial {

    private final AdColonyInterstitialListener listener;
    private boolean shown;
    private boolean showing;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        if (shown)
            return false;
        shown = true;
        showing = true;
        listener.onOpened(this);
        return true;
    }

    /** For tests: whether the ad is on screen. */
    public boolean isShowing() {
        return showing;
    }

    /** For tests: the user closes the ad. */
    public void close() {
        showing = false;
        listener.onClosed(this);
    }
}
