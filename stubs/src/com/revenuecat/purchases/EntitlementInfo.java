// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

public class EntitlementInfo {
    private final boolean active;

    EntitlementInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
