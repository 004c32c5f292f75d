// Stand-in for Google Mobile Ads' NativeExpressAdView: an empty view. It never fills by itself:
// a load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper, unless a test called
// giveAd() first; then it ends in onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    private static int adsGiven;

    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For tests: the next load fills. */
    public static void giveAd() {
        adsGiven++;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean filled = adsGiven > 0;
            if (filled)
                adsGiven--;
            if (adListener == null)
                return;
            if (filled)
                adListener.onAdLoaded();
            else
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }
}
