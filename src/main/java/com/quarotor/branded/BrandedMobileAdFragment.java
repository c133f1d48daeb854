package com.quarotor.branded;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * The base of screens with the listen-now bar and the anchored banner ad.
 */
public class BrandedMobileAdFragment extends BrandedFragment {
    protected View listenLiveView;
    protected RealmResults<OnAir> onAirInfo;
    protected View anchoredUnitView;

    // where the reader came from, for the screen views
    protected String referrerName;
    protected String referrerUrl;
    // where links opened from this screen come from
    protected String originName;
    protected String originUrl;

    // this app streams its station; onAir while a show is on the air
    protected boolean streamingApp = true;
    protected boolean onAir = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            referrerName = getArguments().getString("referrerName");
            referrerUrl = getArguments().getString("referrerUrl");
        }
        return null;
    }

    /**
     * Puts the listen-now bar into listenLiveView.
     */
    protected void setupListenLive() {
        onAir = onAirInfo != null && onAirInfo.size() > 0;
        if (listenLiveView != null && isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(listenLiveView.getId(), new ListenLiveWidgetFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Loads the anchored banner of a section into the root's anchoredUnitView, targeted with the keywords and the
     * key values.
     */
    protected void loadAnchoredUnit(View root, String section, ArrayList<String> keywords, ArrayList<String> keyValues) {
        FrameLayout container = root.findViewById(R.id.anchoredUnitView);
        AdManagerAdView adView;
        if (container.getChildCount() > 0) {
            adView = (AdManagerAdView) container.getChildAt(0);
        } else {
            adView = new AdManagerAdView(getActivity());
            adView.setAdUnitId(Utility.buildDFPPath(section, getActivity()));
            adView.setAdSizes(AdSize.BANNER);
            container.addView(adView);
        }

        AdManagerAdRequest.Builder request = new AdManagerAdRequest.Builder();
        if (!keywords.isEmpty()) {
            request.addCustomTargeting("kw", TextUtils.join(",", keywords));
        }
        if (!keyValues.isEmpty()) {
            request.addCustomTargeting("kv", TextUtils.join(",", keyValues));
        }
        adView.loadAd(request.build());

        anchoredUnitView = container;
        anchoredUnitView.setVisibility(View.VISIBLE);
    }
}
