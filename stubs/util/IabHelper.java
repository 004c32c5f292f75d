// Stand-in for the in-app billing sample's IabHelper. There is no store: it answers unpaid. Setup
// succeeds; a query finds no products and no purchases; a purchase flow ends cancelled. All
// answers come on the main looper. Only a test's own call changes that: addSkuDetails (products
// with prices), addPurchase (a purchase the user already owns), setNextPurchase (what the next
// purchase flow buys; it is owned afterwards), clearStore.
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static Inventory store = new Inventory();
    private static Purchase nextPurchase;

    /** For tests: a product (with its price) that queries find. */
    public static void addSkuDetails(SkuDetails details) {
        store.addSkuDetails(details);
    }

    /** For tests: a purchase the user already owns. */
    public static void addPurchase(Purchase purchase) {
        store.addPurchase(purchase);
    }

    /** For tests: the next purchase flow ends paid with this purchase. */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** For tests: no products, no purchases. */
    public static void clearStore() {
        store = new Inventory();
        nextPurchase = null;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        handler.post(() -> {
            Inventory found = new Inventory();
            found.purchases.putAll(store.purchases);
            if (querySkuDetails)
                found.skuDetails.putAll(store.skuDetails);
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), found);
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        handler.post(() -> {
            Purchase purchase = nextPurchase;
            nextPurchase = null;
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                return;
            }
            store.addPurchase(purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, requestCode, listener);
    }

    /** The stand-in starts no activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The stand-in's steps never overlap, so there is no operation to end. */
    public void flagEndAsync() {
    }
}
