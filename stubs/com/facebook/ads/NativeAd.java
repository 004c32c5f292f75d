// Stand-in for Facebook Audience Network's NativeAd. The stand-in never fills by itself, so a
// NativeAd exists only when a test makes one (with the texts the ad shows) and gives it to
// NativeAdsManager.giveAd. It has no icon, and its views lead nowhere.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {

    public static class Image {
    }

    private final String advertiserName;
    private final String adSocialContext;
    private final String adBodyText;
    private final String adCallToAction;

    public NativeAd(String advertiserName, String adSocialContext, String adBodyText, String adCallToAction) {
        this.advertiserName = advertiserName;
        this.adSocialContext = adSocialContext;
        this.adBodyText = adBodyText;
        this.adCallToAction = adCallToAction;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdSocialContext() {
        return adSocialContext;
    }

    public String getAdBodyText() {
        return adBodyText;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public Image getAdIcon() {
        return null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView adIconView, List<View> clickableViews) {
    }
}
