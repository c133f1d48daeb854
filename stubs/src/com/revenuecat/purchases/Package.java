// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public class Package {
    private final String identifier;
    private final StoreProduct product;

    public Package(String identifier, StoreProduct product) {
        this.identifier = identifier;
        this.product = product;
    }

    @Override
    public String toString() {
        return "Package(" + identifier + ")";
    }

    public StoreProduct getProduct() {
        return product;
    }
}
