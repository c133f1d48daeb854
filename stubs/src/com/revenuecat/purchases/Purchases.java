// Stand-in for RevenueCat purchases-android 5.x (com.revenuecat.purchases): a billing stand-in that answers unpaid.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;
import java.util.Map;

/**
 * There is no store: with nothing set, offerings have no current offering, a purchase fails and a restore finds no
 * active entitlement. Only a test's own call to setOfferingsForTest / setActiveEntitlementForTest changes that.
 * Callbacks run synchronously on the calling thread.
 */
public final class Purchases {
    private static final Object LOCK = new Object();
    private static Purchases sharedInstance;
    private static Offerings testOfferings;
    private static String activeEntitlementId;
    private static int orderCount;

    private Purchases() {
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is required");
        }
        synchronized (LOCK) {
            sharedInstance = new Purchases();
            return sharedInstance;
        }
    }

    public static Purchases getSharedInstance() {
        synchronized (LOCK) {
            if (sharedInstance == null) {
                throw new IllegalStateException("There is no singleton instance. "
                        + "Make sure you configure Purchases before trying to get the default instance.");
            }
            return sharedInstance;
        }
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        Offerings offerings;
        synchronized (LOCK) {
            offerings = testOfferings != null ? testOfferings : new Offerings(null);
        }
        callback.onReceived(offerings);
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        String entitlementId;
        String orderId = null;
        synchronized (LOCK) {
            entitlementId = activeEntitlementId;
            if (entitlementId != null) {
                orderCount++;
                orderId = String.format("GPA.0000-0000-0000-%05d", orderCount);
            }
        }
        if (entitlementId == null) {
            callback.onError(new PurchasesError("The store is not available (billing stand-in)."), false);
        } else {
            callback.onCompleted(new StoreTransaction(orderId), customerInfo(entitlementId));
        }
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        String entitlementId;
        synchronized (LOCK) {
            entitlementId = activeEntitlementId;
        }
        callback.onReceived(customerInfo(entitlementId));
    }

    /** For tests: the offerings that getOfferings delivers (null: no current offering). */
    public static void setOfferingsForTest(Offerings offerings) {
        synchronized (LOCK) {
            testOfferings = offerings;
        }
    }

    /** For tests: purchases succeed and restores find this entitlement active (null: unpaid again). */
    public static void setActiveEntitlementForTest(String entitlementId) {
        synchronized (LOCK) {
            activeEntitlementId = entitlementId;
        }
    }

    /** For tests: back to answering unpaid. The configured instance is kept. */
    public static void resetForTest() {
        synchronized (LOCK) {
            testOfferings = null;
            activeEntitlementId = null;
        }
    }

    private static CustomerInfo customerInfo(String entitlementId) {
        Map<String, EntitlementInfo> entitlements = entitlementId == null
                ? Collections.emptyMap()
                : Collections.singletonMap(entitlementId, new EntitlementInfo(true));
        return new CustomerInfo(new EntitlementInfos(entitlements));
    }
}
