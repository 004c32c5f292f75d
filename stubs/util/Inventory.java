// Stand-in for the in-app billing sample's Inventory: the products' details and the purchases a
// query found.
package util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** For tests (and the helper): adds a product's details. */
    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.sku, details);
    }

    /** For tests (and the helper): adds a purchase. */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
