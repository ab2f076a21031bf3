/*
 * Lets callers query products and held purchases, start purchases and consume them without
 * tracking the billing connection. Each request is wrapped in a Runnable and handed to execute. If
 * the client is ready, execute runs it at once. Otherwise it queues the request in pendingRequests
 * and starts a connection unless one is already under way, and the setup listener later drains
 * that queue. The class is the client's purchase listener, so purchase results come back here and
 * are passed on to the BillingServiceCallbacks given at construction, which may be null.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's Play Billing client. Requests made before the connection is set up wait for it; when
 * the setup fails they are dropped and onBillingUnavailable is called.
 */
public class GoogleBillingWrapper implements PurchasesUpdatedListener {

    /**
     * Implemented by the owner; onPurchaseFailed serves both a failed lookup before the store
     * screen opens and any non-OK purchase result afterwards.
     */
    public interface BillingServiceCallbacks {
        void onBillingUnavailable();

        void onPurchaseFailed(BillingResult billingResult);

        void onPurchasesUpdated(BillingResult billingResult, List purchases);
    }

    private final BillingClient billingClient;
    private final BillingServiceCallbacks callbacks;
    /**
     * Requests waiting for a connection. Setup empties this list each time it finishes, whatever
     * its result, so a queued request runs at most once.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Set from startConnection until setup finishes or the service disconnects; it stops execute
     * from opening a second connection while one is pending.
     */
    private boolean connecting;

    public GoogleBillingWrapper(Context context, BillingServiceCallbacks callbacks) {
        this.callbacks = callbacks;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connects at once, so requests made soon after construction usually find the client ready
        // or a connection under way.
        connect();
    }

    private void connect() {
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                // Runs a snapshot of the queue, so a request that calls execute again adds to the
                // emptied live list instead of the one being iterated.
                List<Runnable> requests = new ArrayList<>(pendingRequests);
                pendingRequests.clear();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable request : requests) {
                        request.run();
                    }
                } else if (callbacks != null) {
                    callbacks.onBillingUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is reset here and nothing reconnects. The next execute call sees
                // isReady false and connects again, and requests still queued stay until that
                // setup finishes.
                connecting = false;
            }
        });
    }

    private void execute(Runnable request) {
        if (billingClient.isReady()) {
            request.run();
        } else {
            pendingRequests.add(request);
            if (!connecting) {
                connect();
            }
        }
    }

    /**
     * Builds one product entry per id, all of the one given type. The lookup result goes straight
     * to the listener and never to the callbacks.
     */
    private void queryProductDetails(List<String> productIds, String productType, final ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        execute(new Runnable() {
            @Override
            public void run() {
                billingClient.queryProductDetailsAsync(params, listener);
            }
        });
    }

    /**
     * Looks up one-time products, such as [sku], under ProductType.INAPP.
     */
    public void queryInAppDetails(List<String> productIds, ProductDetailsResponseListener listener) {
        queryProductDetails(productIds, BillingClient.ProductType.INAPP, listener);
    }

    public void querySubscriptionDetails(List<String> productIds, ProductDetailsResponseListener listener) {
        queryProductDetails(productIds, BillingClient.ProductType.SUBS, listener);
    }

    /**
     * The in-app purchases the store still holds for this user (bought but not consumed yet).
     */
    public void queryPurchases(final PurchasesResponseListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Only in-app purchases are asked for, so held subscriptions are not returned
                // here.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(), listener);
            }
        });
    }

    /**
     * Opens the store's purchase screen for one in-app product. The result comes back through
     * onPurchasesUpdated; an unknown product fails through onPurchaseFailed.
     */
    public void launchPurchaseFlow(final Activity activity, String sku) {
        launchPurchaseFlow(activity, sku, BillingClient.ProductType.INAPP);
    }

    /**
     * The same for a product of the given type (ProductType.INAPP or SUBS); a subscription is
     * bought under its first offer.
     */
    public void launchPurchaseFlow(final Activity activity, String sku, String productType) {
        // A single id is looked up, so at most the first detail in the answer is used below.
        List<String> productIds = new ArrayList<>();
        productIds.add(sku);
        queryProductDetails(productIds, productType, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetailsList) {
                // Switches to the activity's UI thread, so the store screen launch and the failure
                // callback both run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error code, a null list or an empty list (for example an id the store
                        // does not know) all end here before any screen opens.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || productDetailsList == null || productDetailsList.isEmpty()) {
                            if (callbacks != null) {
                                callbacks.onPurchaseFailed(billingResult);
                            }
                            return;
                        }
                        ProductDetails details = productDetailsList.get(0);
                        BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details);
                        // Only subscription products carry offer details, so in-app products are
                        // launched without an offer token.
                        if (details.getSubscriptionOfferDetails() != null) {
                            product.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
                        }
                        List<BillingFlowParams.ProductDetailsParams> productParams = new ArrayList<>();
                        productParams.add(product.build());
                        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productParams)
                                .build());
                        // A non-OK code here means the screen did not open; a screen that did open
                        // reports through onPurchasesUpdated.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && callbacks != null) {
                            callbacks.onPurchaseFailed(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Consumes a delivered purchase, so the same product can be bought again.
     */
    public void consumePurchase(Purchase purchase) {
        // The token is taken now, so a consume that waits in the queue still uses this purchase.
        final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        execute(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // The result is only logged and the caller is not told. A failed consume
                        // leaves the purchase held, so queryPurchases will return it again.
                        Log.i("billing", "consumed " + purchaseToken + ": " + billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Without callbacks the update, purchases included, is dropped.
        if (callbacks == null) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            callbacks.onPurchasesUpdated(billingResult, purchases);
        } else {
            // Every non-OK code, a cancelled purchase included, is reported as a failure with the
            // store's result.
            callbacks.onPurchaseFailed(billingResult);
        }
    }
}
