// Stand-in for Play billing, which can't be had here (no Play Store billing service): only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A one-time product with its single offer. */
public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String formattedPrice, String offerToken) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice, offerToken);
    }

    public String getProductId() { return productId; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return Collections.singletonList(offer); }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        public String getFormattedPrice() { return formattedPrice; }

        public String getOfferToken() { return offerToken; }
    }
}
