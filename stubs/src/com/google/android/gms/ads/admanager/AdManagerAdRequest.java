// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain ad stand-in that fills nothing.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public final class AdManagerAdRequest {
    /**
     * The targeting is stored, but this stub offers no way to read it back, unlike the real
     * AdManagerAdRequest, whose getCustomTargeting returns it.
     */
    private final Bundle customTargeting;

    private AdManagerAdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder() {
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new Bundle(customTargeting));
        }
    }
}
