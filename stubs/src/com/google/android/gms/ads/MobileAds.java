// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain ad stand-in that fills nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void registerWebView(WebView webView) {
    }
}
