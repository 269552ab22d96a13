/*
 * Wraps the Play Billing ProductDetails for one product ID. It builds the query entry used to
 * fetch those details and exposes the product's type, title, description and price, each null
 * until details are set.
 */
package com.galvivan.androidbase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDStoreProduct;

public class GDAndroidStoreProduct extends GDStoreProduct
{
    private ProductDetails productDetails = null;
    public GDAndroidStoreProduct(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setDetails (ProductDetails details) {
        this.productDetails = details;
    }

    @Override
    public boolean isLoaded() {
        // A product counts as loaded once setDetails has received non-null details.
        return productDetails != null;
    }

    public QueryProductDetailsParams.Product getProduct () {
        // The query entry always uses the INAPP product type, whatever type the product has.
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(getProductId())
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
    }

    @Override
    public String getType () {
        return this.productDetails != null ? this.productDetails.getProductType() : null;
    }

    @Override
    public String getTitle () {
        return this.productDetails != null ? this.productDetails.getTitle() : null;
    }

    @Override
    public String getDescription () {
        return this.productDetails != null ? this.productDetails.getDescription() : null;
    }

    @Override
    public String getPrice () {
        // Returns null when there are no details or no one-time offer, as for details without a
        // one-time purchase offer such as subscriptions.
        return this.productDetails != null &&  this.productDetails.getOneTimePurchaseOfferDetails() != null ?
                this.productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() : null;
    }
}
