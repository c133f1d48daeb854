// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

public class CustomerInfo {
    private final EntitlementInfos entitlements;

    CustomerInfo(EntitlementInfos entitlements) {
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
