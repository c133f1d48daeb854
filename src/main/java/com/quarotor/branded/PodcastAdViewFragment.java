package com.quarotor.branded;

/**
 * The banner ad of the podcast screens.
 */
public class PodcastAdViewFragment extends ListenLiveAdViewFragment {
    private int refreshCount = 0;

    @Override
    protected String getSection() {
        return "podcasts";
    }

    public void refreshAd() {
        // Passes 0 on the first call, then 1, 2, and so on.
        refreshAd(refreshCount++);
    }
}
