/*
 * Loads one native ad in either app-install or content format and reports the result with toasts.
 * Either format shows the same short message, and a failure shows the numeric error code.
 */
package com.quadavik.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.quadavik.app.R;

public class AdTestActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adtest);

        // init mobile ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The loader is built with the application context and an ad unit id. Registering both
        // formats lets whichever kind is returned reach its own listener.
        AdLoader adLoader = new AdLoader
                .Builder(this.getApplicationContext(), "ca-app-pub-0000000000000000/0000000000")
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        Toast.makeText(AdTestActivity.this, "Klappte", Toast.LENGTH_SHORT).show();
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        Toast.makeText(AdTestActivity.this, "Klappte", Toast.LENGTH_SHORT).show();

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Show the error code
                        Toast.makeText(AdTestActivity.this, String.valueOf(errorCode), Toast.LENGTH_SHORT).show();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build()).build();

        // Loading is asynchronous: loadAd returns at once, and the listeners above are called
        // later.
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
