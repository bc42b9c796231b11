// Stand-in for Play billing, which can't be had here (no Play Store billing service): only what BillingBridge calls.
// It plays a store that answers unpaid: its catalogue and purchases start empty, and only a test's own
// call lists a product, pays for one, records a pending purchase or makes the service unavailable.
// Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    // The store: product id → formatted price, products paid for but not yet bought, purchases held.
    private static final Map<String, String> catalogue = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final List<Purchase> held = new ArrayList<>();
    private static boolean unavailable;
    private static int tokens;

    /** For tests: empties the store and makes the service available. */
    public static synchronized void reset() {
        catalogue.clear(); paid.clear(); held.clear(); unavailable = false;
    }

    /** For tests: the store sells this one-time product at this price. */
    public static synchronized void listProduct(String productId, String formattedPrice) {
        catalogue.put(productId, formattedPrice);
    }

    /** For tests: the next purchase flow for this product completes. */
    public static synchronized void pay(String productId) { paid.add(productId); }

    /** For tests: a purchase of this product is held, waiting for payment. */
    public static synchronized void addPendingPurchase(String productId) {
        held.add(new Purchase(productId, Purchase.PurchaseState.PENDING, newToken()));
    }

    /** For tests: while true, connections fail with BILLING_UNAVAILABLE. */
    public static synchronized void setUnavailable(boolean value) { unavailable = value; }

    private static String newToken() { return "token-" + (++tokens); }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener l) {
        main.post(new Runnable() { @Override public void run() {
            synchronized (BillingClient.class) { ready = !unavailable; }
            l.onBillingSetupFinished(new BillingResult(
                    ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        }});
    }

    public void endConnection() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.products) {
                String price = catalogue.get(p.productId);
                if (price != null) found.add(new ProductDetails(p.productId, price, "offer-" + p.productId));
            }
        }
        main.post(new Runnable() { @Override public void run() {
            l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
        }});
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String id = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final int code;
        final List<Purchase> bought;
        synchronized (BillingClient.class) {
            boolean owned = false;
            for (Purchase p : held) if (p.getProducts().contains(id)) owned = true;
            if (owned) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED; bought = null;
            } else if (paid.remove(id)) {
                Purchase p = new Purchase(id, Purchase.PurchaseState.PURCHASED, newToken());
                held.add(p);
                code = BillingResponseCode.OK; bought = Collections.singletonList(p);
            } else {
                code = BillingResponseCode.USER_CANCELED; bought = null;
            }
        }
        main.post(new Runnable() { @Override public void run() {
            listener.onPurchasesUpdated(new BillingResult(code), bought);
        }});
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) { purchases = new ArrayList<>(held); }
        main.post(new Runnable() { @Override public void run() {
            l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
        }});
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        synchronized (BillingClient.class) {
            for (Purchase p : held) if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        main.post(new Runnable() { @Override public void run() {
            l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        }});
    }
}
