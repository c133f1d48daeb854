/*
 * Supplies a Google Ad Manager banner as the fragment's whole view and loads a first ad as soon as
 * the view is created. The ad unit path comes from Utility.buildDFPPath with the section from
 * getSection, which subclasses can override. refreshAd reloads the banner with a refresh count,
 * and the banner is destroyed along with the fragment's view.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.helper.Utility;

/**
 * The banner ad of the Listen Live screen.
 */
public class ListenLiveAdViewFragment extends Fragment {
    /**
     * Non-null only between onCreateView and onDestroyView, which refreshAd checks.
     */
    private AdManagerAdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adView = new AdManagerAdView(getActivity());
        adView.setAdUnitId(Utility.buildDFPPath(getSection(), getActivity()));
        adView.setAdSizes(AdSize.BANNER);
        adView.loadAd(new AdManagerAdRequest.Builder().build());
        return adView;
    }

    protected String getSection() {
        return "listenlive";
    }

    /**
     * Loads the banner again; refreshCount tells the ad server how many refreshes came before.
     */
    public void refreshAd(int refreshCount) {
        // Calls before the view exists or after it is destroyed are ignored.
        if (adView != null) {
            adView.loadAd(new AdManagerAdRequest.Builder()
                    .addCustomTargeting("refresh", String.valueOf(refreshCount))
                    .build());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adView != null) {
            // Destroying releases the banner's resources, and nulling it stops later refreshAd
            // calls from reaching the destroyed view.
            adView.destroy();
            adView = null;
        }
    }
}
