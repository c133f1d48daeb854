// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain ad stand-in that fills nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
