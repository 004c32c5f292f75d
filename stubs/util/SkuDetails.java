// Stand-in for the in-app billing sample's SkuDetails: a product's id, title and formatted price.
// Only a test makes them (IabHelper.addSkuDetails).
package util;

public class SkuDetails {

    final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
