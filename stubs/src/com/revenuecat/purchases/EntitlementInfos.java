// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all;
    }

    /** The entitlement with that identifier, or null. */
    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
