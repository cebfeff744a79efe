/*
 * Mutable holder that producers fill field by field; every field starts as null and stays null
 * until it is set.
 */
package net.dravafen.papertrell.inapp.common;

import com.android.billingclient.api.ProductDetails;

/**
 * One store product: its formatted price, its type ("inapp" or "subs"), the store's product
 * details and, when the user owns it, the purchase as JSON.
 */
public class ProductInfo {

    private String price;
    private String itemType;
    private ProductDetails productDetails;
    /**
     * Set only for owned products. getPurchasedProductInfo fills this and itemType but leaves
     * price and productDetails null.
     */
    private String jsonPurchase;

    public ProductInfo() {
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public String getJsonPurchase() {
        return jsonPurchase;
    }

    public void setJsonPurchase(String jsonPurchase) {
        this.jsonPurchase = jsonPurchase;
    }
}
