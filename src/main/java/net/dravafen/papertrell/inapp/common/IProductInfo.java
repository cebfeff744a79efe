/*
 * Asynchronous answer to a product lookup: either a map of results or an error, whose message may
 * be null.
 */
package net.dravafen.papertrell.inapp.common;

import java.util.HashMap;

/**
 * Receives store product information keyed by product id (SKU).
 */
public interface IProductInfo {

    void onProductInfoRecieved(HashMap<String, ProductInfo> productInfo);

    void onError(String errorMessage);
}
