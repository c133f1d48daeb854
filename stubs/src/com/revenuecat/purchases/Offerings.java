// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

public class Offerings {
    private final Offering current;

    public Offerings(Offering current) {
        this.current = current;
    }

    /** The current offering, or null when none is set. */
    public Offering getCurrent() {
        return current;
    }
}
