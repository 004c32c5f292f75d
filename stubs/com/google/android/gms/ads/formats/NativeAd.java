// Stand-in for Google Mobile Ads' NativeAd (the base of the app-install and content ads).
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
