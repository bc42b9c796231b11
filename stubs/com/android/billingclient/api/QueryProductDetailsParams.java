// Stand-in for Play billing, which can't be had here (no Play Store billing service): only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<Product> products = new ArrayList<>();
        public Builder setProductList(List<Product> list) { products = new ArrayList<>(list); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static class Product {
        final String productId;

        private Product(String productId) { this.productId = productId; }

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private String productId;
            public Builder setProductId(String id) { productId = id; return this; }
            /**
             * This stub ignores the product type and never checks it, while Play Billing records
             * the type with each product.
             */
            public Builder setProductType(String productType) { return this; }
            public Product build() { return new Product(productId); }
        }
    }
}
