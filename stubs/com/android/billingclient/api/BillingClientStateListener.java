// Stand-in for Play billing, which can't be had here (no Play Store billing service): only what BillingBridge calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
