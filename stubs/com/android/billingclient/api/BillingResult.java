// Stand-in for Play billing, which can't be had here (no Play Store billing service): only what BillingBridge calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
