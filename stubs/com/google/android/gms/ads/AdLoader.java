// Stand-in for Google Mobile Ads' AdLoader (native app-install and content ads). It never fills
// by itself: a load ends in the AdListener's onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main
// looper, unless a test gave an ad with giveAd(...) first; then the listener for that ad's format
// gets it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayDeque;

public class AdLoader {

    private static final ArrayDeque<NativeAd> adsGiven = new ArrayDeque<>();

    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        appInstallListener = builder.appInstallListener;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    /** For tests: an ad (a NativeAppInstallAd or NativeContentAd) that the next load delivers. */
    public static void giveAd(NativeAd ad) {
        adsGiven.add(ad);
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAd ad = adsGiven.poll();
            if (ad instanceof NativeAppInstallAd && appInstallListener != null)
                appInstallListener.onAppInstallAdLoaded((NativeAppInstallAd) ad);
            else if (ad instanceof NativeContentAd && contentListener != null)
                contentListener.onContentAdLoaded((NativeContentAd) ad);
            else if (adListener != null)
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public static class Builder {

        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
