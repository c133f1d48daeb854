// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain ad stand-in that fills nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;
    private AdManagerAdRequest lastAdRequest;
    private int loadCount = 0;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes == null ? new AdSize[0] : adSizes.clone();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Keeps the request, shows nothing, and reports "No fill." to the listener on the main looper.
    public void loadAd(AdManagerAdRequest request) {
        lastAdRequest = request;
        loadCount++;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                }
            }
        });
    }

    public AdManagerAdRequest getLastAdRequestForTest() {
        return lastAdRequest;
    }

    public int getLoadCountForTest() {
        return loadCount;
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
