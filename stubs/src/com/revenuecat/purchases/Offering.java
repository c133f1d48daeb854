// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike RevenueCat's Offering, the identifier has no getter, and only toString shows it.
 */
public class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    public Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = Collections.unmodifiableList(new ArrayList<>(availablePackages));
    }

    @Override
    public String toString() {
        return "Offering(" + identifier + ", " + availablePackages + ")";
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
