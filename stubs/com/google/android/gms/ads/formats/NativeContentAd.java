// Stand-in for Google Mobile Ads' NativeContentAd. It exists only when a test makes one and gives
// it to AdLoader.giveAd.
package com.google.android.gms.ads.formats;

public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
