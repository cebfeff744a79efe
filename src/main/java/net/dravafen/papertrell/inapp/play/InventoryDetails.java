/*
 * Requests store details for the given product ids through the helper and turns each product into
 * a ProductInfo holding its formatted price, type, details object and, when the helper finds one,
 * its purchase JSON. The results go into a map keyed by product id, which is passed to the
 * listener once the last product is done. Products are handled strictly in list order: the next
 * one starts only after the helper's purchase callback for the current one has advanced the shared
 * counter.
 */
package net.dravafen.papertrell.inapp.play;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.dravafen.papertrell.inapp.common.IProductInfo;
import net.dravafen.papertrell.inapp.common.ProductInfo;

public class InventoryDetails {

    private IProductInfo productInfoListener;
    private ArrayList<String> arrProductIDS;
    private InAppHelper mHelper;

    public InventoryDetails(ArrayList<String> arrProductIDS, String str, IProductInfo prodInfos, InAppHelper mHelper) {
        this.arrProductIDS = arrProductIDS;
        this.productInfoListener = prodInfos;
        this.mHelper = mHelper;

        this.mHelper.queryInventory(arrProductIDS, str, prodList -> {
            HashMap<String, ProductInfo> productHashmap = new HashMap<>();
            // index is an AtomicInteger so the purchase callback lambda can advance it. index1
            // holds the position last started and begins at -1, so item 0 starts on the first
            // pass.
            AtomicInteger index = new AtomicInteger();
            int index1 = -1;
            // Handles one product at a time, waiting for its purchase lookup to finish before the next
            while (index.get() < prodList.size()){
                // The difference is 1 only after the callback for index1 has incremented index;
                // while that lookup is pending it is 0 and the loop just repeats the check.
                // Example: once item 0 starts, index1=0 and index=0; the callback makes index 1,
                // so item 1 starts.
                if ((index.get() - index1) == 1) {
                    if (index.get() < prodList.size()) {
                        index1 = index.get();
                        ProductDetails inventoryItem = prodList.get(index.get());
                        ProductInfo productInfo = new ProductInfo();
                        // "inapp" products take their price from the one-time offer; every other
                        // type takes it from the first pricing phase of the first subscription
                        // offer.
                        if (inventoryItem.getProductType().equals("inapp")) {
                            productInfo.setPrice(inventoryItem.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        } else {
                            productInfo.setPrice(inventoryItem.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        }
                        productInfo.setItemType(inventoryItem.getProductType());
                        productInfo.setProductDetails(inventoryItem);
                        // If the same product id appears twice, the later entry replaces the
                        // earlier one in the map.
                        productHashmap.put(inventoryItem.getProductId(), productInfo);
                        mHelper.getPurchaseDetail(inventoryItem, productPurchase -> {
                            if (productPurchase != null) {
                                productInfo.setJsonPurchase(productPurchase.getOriginalJson());
                            }
                            index.getAndIncrement();
                        });
                    }
                }
            }
            // With an empty product list the loop never runs and the listener receives an empty
            // map.
            this.productInfoListener.onProductInfoRecieved(productHashmap);
        });
    }
}
