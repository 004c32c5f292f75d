/*
 * Loads and shows full-screen ads from Facebook, AdMob and AdColony for users who are not premium.
 * preloadInterstitial starts a load on all three networks. The showInterstitial methods bump
 * persisted counters through Functions and call show, which uses another persisted counter to pick
 * a network on three of every 21 calls. show2 shows that network's ad or falls back to another.
 * The loaded ads live in public fields that the init methods fill and show2 reads, and one
 * attemptsToTry counter halts Facebook and AdMob reloads after the first error from either.
 */
package com.quadavik.app.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ProgressBar;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.amazon.device.ads.DefaultAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper extends DefaultAdListener {

    public InterstitialAd interstitialAdsenseAd;
    public com.facebook.ads.InterstitialAd interstitialFacebookAd;
    public AdColonyInterstitial interstitialAdcolony;

    ProgressBar progressBar;
    Activity mActivity;
    Context mContext;
    private static final String APP_KEY = "YOUR_APP_KEY";
    boolean showAmazon = false;
    boolean googleAdLoaded = false;
    boolean amazonAdLoaded = false;
    /**
     * Starts at 1. A load error from Facebook or AdMob adds one, and once it is above 1,
     * initFacebook and initAdsense return at once for the rest of this object's life. AdColony
     * requests are not limited by it.
     */
    int attemptsToTry = 1;

    public AdHelper(Activity mActivity) {
        this.mActivity = mActivity;
        mContext = mActivity.getApplicationContext();
        attemptsToTry = 1;
    }

    /**
     * Premium status is read once here, and premium users start no loads.
     */
    public void preloadInterstitial() {
        boolean premiumUser = Functions.getPremiumUser(mActivity.getApplicationContext());
        if (!premiumUser) {
            initFacebook();
            initAdsense();
            initAdcolony();
        }

    }

    public void showInterstitialAds(int interval) {
        // Shares the chat counter with showInterstitialChats, so calls to either method advance
        // the same count.
        int count = Functions.getCounterForAdsChats(mActivity.getApplicationContext());
        count++;
        Functions.setCounterForAdsChats(mActivity.getApplicationContext(), count);
        // The counter is read back after the increment. With interval 3 the ad path runs on counts
        // 1, 4, 7. An interval of 1 always gives 0, so nothing shows, and 0 throws
        // ArithmeticException.
        int result = Functions.getCounterForAdsChats(mActivity.getApplicationContext()) % interval;
        boolean premiumUser = Functions.getPremiumUser(mActivity.getApplicationContext());
        if (result == 1 && !premiumUser) {
            show();
        }
    }

    /**
     * Reaches show() on every call by a non-premium user, so how often an ad appears depends only
     * on show()'s 21-step cycle.
     */
    public void showInterstitialProfile(int interval) {
        int count = Functions.getCounterForAdsProfile(mActivity.getApplicationContext());
        count++;
        Functions.setCounterForAdsProfile(mActivity.getApplicationContext(), count);
        boolean premiumUser = Functions.getPremiumUser(mActivity.getApplicationContext());
        if (!premiumUser) {
            show();
        }
    }

    public void showInterstitialChats(int interval) {
        int count = Functions.getCounterForAdsChats(mActivity.getApplicationContext());
        count++;
        Functions.setCounterForAdsChats(mActivity.getApplicationContext(), count);
        // Same rule as showInterstitialAds: with interval 3, the counts 1, 4 and 7 pass to show().
        int result = Functions.getCounterForAdsChats(mActivity.getApplicationContext()) % interval;
        boolean premiumUser = Functions.getPremiumUser(mActivity.getApplicationContext());
        if (result == 1 && !premiumUser) {
            show();
        }
    }


    private void show() {
        int typeCounter = Functions.getCounterForAdsType(mContext);

        // The type counter cycles through 21 positions: 6 picks Facebook, 13 AdColony and 20
        // AdMob, and the other 18 show nothing. For example, counter 27 gives 27 % 21 = 6, so
        // Facebook is tried.
        int position = typeCounter % 21;
        if (position == 6)
            show2(1);
        else if (position == 13)
            show2(2);
        else if (position == 20)
            show2(3);

        // Advanced whether or not an ad was shown, so the cycle moves on even when no network is
        // ready.
        typeCounter++;
        Functions.setCounterForAdsType(mContext, typeCounter);
    }

    /**
     * Type 1 is Facebook, 2 is AdColony and 3 is AdMob. When the chosen network has nothing ready,
     * a new load for it starts and the fallback runs: 1 tries AdColony then AdMob, 2 tries
     * Facebook then AdMob, and 3 tries Facebook then AdColony. Any other type matches no fallback
     * branch and shows nothing.
     */
    public void show2(int adType) {
        boolean notShown = false;
        if (adType == 1) {
            if (interstitialFacebookAd != null && interstitialFacebookAd.isAdLoaded() && !interstitialFacebookAd.isAdInvalidated()) {
                interstitialFacebookAd.show();
            } else {
                initFacebook();
                notShown = true;
            }
        } else if (adType == 2) {
            // AdColony readiness is judged only by the field being non-null, which onRequestFilled
            // sets.
            if (interstitialAdcolony != null)
                interstitialAdcolony.show();
            else {
                initAdcolony();
                notShown = true;
            }
        } else if (adType == 3) {
            if (interstitialAdsenseAd != null && interstitialAdsenseAd.isLoaded()) {
                // Music is muted before the AdMob ad and unmuted again in its onAdClosed listener.
                _muteSound();
                interstitialAdsenseAd.show();
            } else {
                initAdsense();
                notShown = true;
            }
        } else
            notShown = true;


        if (notShown == true) {
            if (adType == 1) {
                if (interstitialAdcolony != null) {
                    interstitialAdcolony.show();
                } else {
                    if (interstitialAdsenseAd != null && interstitialAdsenseAd.isLoaded()) {
                        _muteSound();
                        interstitialAdsenseAd.show();
                    }
                }
            } else if (adType == 2) {
                if (interstitialFacebookAd != null && interstitialFacebookAd.isAdLoaded() && !interstitialFacebookAd.isAdInvalidated()) {
                    interstitialFacebookAd.show();
                } else {
                    if (interstitialAdsenseAd != null && interstitialAdsenseAd.isLoaded()) {
                        _muteSound();
                        interstitialAdsenseAd.show();
                    }
                }
            } else if (adType == 3) {
                if (interstitialFacebookAd != null && interstitialFacebookAd.isAdLoaded() && !interstitialFacebookAd.isAdInvalidated()) {
                    interstitialFacebookAd.show();
                } else {
                    if (interstitialAdcolony != null) {
                        interstitialAdcolony.show();
                    }
                }
            }
        }
    }

    /**
     * Each allowed call builds a new Facebook ad object and replaces the field, so show2 sees it
     * as loaded only after its asynchronous load succeeds.
     */
    public void initFacebook() {
        if (attemptsToTry > 1)
            return;
        interstitialFacebookAd = new com.facebook.ads.InterstitialAd(mContext, "YOUR_FACEBOOK_PLACEMENT_ID");

        interstitialFacebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Also blocks later AdMob loads, since both networks read this counter.
                attemptsToTry++;
                // Ad error callback
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });

        interstitialFacebookAd.loadAd();
    }

    public void initAdsense() {
        if (attemptsToTry > 1)
            return;
        // The AdMob interstitial is built with the Activity, not the application context kept in
        // mContext.
        interstitialAdsenseAd = new InterstitialAd(mActivity);
        interstitialAdsenseAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAdsenseAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                attemptsToTry++;
            }

            @Override
            public void onAdClosed() {
                _unmuteSound();
            }

            @Override
            public void onAdLoaded() {
            }
        });
        interstitialAdsenseAd.loadAd(adRequest);
    }

    /**
     * Not gated by attemptsToTry: every call sends a new request, and each fill overwrites
     * interstitialAdcolony.
     */
    public void initAdcolony() {
        AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adc) {
                interstitialAdcolony = adc;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
            }

            @Override
            public void onIAPEvent(AdColonyInterstitial ad, String product_id, int engagement_type) {
                super.onIAPEvent(ad, product_id, engagement_type);
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                super.onExpiring(ad);
            }

            @Override
            public void onLeftApplication(AdColonyInterstitial ad) {
                super.onLeftApplication(ad);
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                super.onClicked(ad);
            }
        });
    }

    /**
     * Any exception, including a missing audio service, is swallowed, so the ad still shows with
     * the sound unchanged.
     */
    private void _muteSound() {
        try {
            AudioManager mAudioManager = (AudioManager) mActivity.getSystemService(mActivity.getApplicationContext().AUDIO_SERVICE);
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } catch (Exception e) {

        }
    }

    private void _unmuteSound() {
        try {
            AudioManager mAudioManager = (AudioManager) mActivity.getSystemService(mActivity.getApplicationContext().AUDIO_SERVICE);
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } catch (Exception e) {

        }
    }

}
