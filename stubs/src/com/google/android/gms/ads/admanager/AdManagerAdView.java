// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain ad stand-in that fills nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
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

    // Counts the request and shows nothing: there is no ad server
    public void loadAd(AdManagerAdRequest request) {
        loadCount++;
    }

    public int getLoadCountForTest() {
        return loadCount;
    }

    /**
     * An empty body here; in the SDK, destroy releases the ad view.
     */
    public void destroy() {
    }
}
