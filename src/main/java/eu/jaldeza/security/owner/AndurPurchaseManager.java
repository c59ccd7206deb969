/*
 * Wraps a Play Billing client for the one-time product "andur_activation" and reports every
 * outcome as a text message through Listener. buy connects, looks up the product details and
 * launches the purchase flow. The purchase result arrives later in onPurchasesUpdated, which
 * acknowledges purchased items that are not yet acknowledged. restore connects only when the
 * client is not ready, then reports whether any in-app purchase exists.
 */
package eu.jaldeza.security.owner;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

final class AndurPurchaseManager implements PurchasesUpdatedListener {
    static final String PRODUCT_ID = "andur_activation";
    interface Listener { void onMessage(String message); }

    private final BillingClient client;
    private final Listener listener;
    /**
     * Set in the product-details callback of buy and used there to build the flow.
     */
    private ProductDetails product;

    AndurPurchaseManager(Activity activity, Listener listener) {
        this.listener = listener;
        client = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
    }

    void buy(Activity activity) {
        // Unlike restore, buy starts a new connection on every call without checking isReady.
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingServiceDisconnected() { listener.onMessage("Google Play is not available."); }
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onMessage("Google Play purchases are not available."); return;
                }
                QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                        .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT_ID)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                        .build();
                // The billing result passed here is ignored. Only an empty list stops the flow,
                // and otherwise the first entry is used.
                client.queryProductDetailsAsync(query, (unused, products) -> {
                    if (products.isEmpty()) { listener.onMessage("Andur activation is not configured in Google Play."); return; }
                    product = products.get(0);
                    BillingFlowParams flow = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product)
                                    .build()))
                            .build();
                    client.launchBillingFlow(activity, flow);
                });
            }
        });
    }

    void restore() {
        if (!client.isReady()) client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingServiceDisconnected() { listener.onMessage("Google Play is not available."); }
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) queryPurchases();
                else listener.onMessage("Google Play purchases are not available.");
            }
        });
        else queryPurchases();
    }

    private void queryPurchases() {
        // Any in-app purchase counts as restored, whatever its product id or state, and the
        // billing result of the query is ignored.
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (unused, purchases) -> listener.onMessage(purchases.isEmpty()
                        ? "No Andur purchase found."
                        : "Andur purchase restored."));
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK result with a null purchase list fails this test. It then reaches the else branch,
        // where OK is not USER_CANCELED, so the debug message is shown.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    listener.onMessage("Purchased. Verifying Andur activation…");
                    // Play Billing expects purchases to be acknowledged. The acknowledgement
                    // result is discarded by the empty callback.
                    if (!purchase.isAcknowledged()) {
                        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(), ignored -> {});
                    }
                }
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onMessage(result.getDebugMessage());
        }
    }
}
