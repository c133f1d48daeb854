// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

import android.content.Context;

/**
 * Holds only the context and apiKey, with no getters, unlike RevenueCat's configuration.
 */
public class PurchasesConfiguration {
    private final Context context;
    private final String apiKey;

    PurchasesConfiguration(Builder builder) {
        this.context = builder.context;
        this.apiKey = builder.apiKey;
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            if (context == null || apiKey == null) {
                throw new IllegalArgumentException("context and apiKey are required");
            }
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
