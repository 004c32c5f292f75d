// Stand-in for Google Mobile Ads' NativeAppInstallAd. It exists only when a test makes one and
// gives it to AdLoader.giveAd.
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
