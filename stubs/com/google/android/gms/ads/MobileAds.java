// Stand-in for Google Mobile Ads' MobileAds, with the one rewarded video ad of the process. That
// ad never fills by itself: a load ends in onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL) on
// the main looper, unless a test gave a reward with giveRewardedVideo(amount, type) first; then
// the load ends in onRewardedVideoAdLoaded, and show() plays the video to its end on the main
// looper: opened, started, completed, onRewarded with that amount and type, closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayDeque;

public class MobileAds {

    private static final ArrayDeque<RewardItem> rewardsGiven = new ArrayDeque<>();

    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, String applicationCode) {
    }

    /** For tests: the next rewarded video load fills, and watching it earns this reward. */
    public static void giveRewardedVideo(int amount, String type) {
        rewardsGiven.add(new RewardItem() {
            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String getType() {
                return type;
            }
        });
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null)
            rewardedVideoAd = new Rewarded();
        return rewardedVideoAd;
    }

    private static class Rewarded implements RewardedVideoAd {

        private RewardedVideoAdListener listener;
        private RewardItem loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
            new Handler(Looper.getMainLooper()).post(() -> {
                loaded = rewardsGiven.poll();
                if (listener == null)
                    return;
                if (loaded != null)
                    listener.onRewardedVideoAdLoaded();
                else
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded != null;
        }

        @Override
        public void show() {
            RewardItem reward = loaded;
            if (reward == null)
                return;
            loaded = null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null)
                    return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(reward);
                listener.onRewardedVideoAdClosed();
            });
        }
    }
}
