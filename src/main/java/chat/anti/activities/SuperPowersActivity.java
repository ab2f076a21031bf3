/*
 * Shows a VIP status header and a list of the five subscription SKUs, each labelled with the
 * stored title and price when the local price table has an entry for it. A tap launches the Play
 * billing flow for that SKU through GoogleBillingWrapper. The wrapper's purchase callback hands
 * the first returned purchase to deliver(), which wraps it in a Gift for
 * Utils.processGiftPurchase. When processing finishes, the user is reloaded and the header is
 * redrawn on the UI thread.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.GoogleBillingWrapper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Gift;
import chat.anti.objects.PriceObject;

/**
 * Super powers (VIP): shows whether they are active and until when, and sells the
 * subscriptions through Play billing. A bought subscription is handed to the server, which
 * verifies the receipt and grants VIP; the screen then reloads the user.
 */
public class SuperPowersActivity extends BaseDesignActivity {

    /**
     * Order matters: a list position indexes straight into this array, and the labels are built in
     * the same order.
     */
    private static final String[] SKUS = {"sp1week", "sp1month", "sp3months", "sp6months", "sp12months"};

    private GoogleBillingWrapper billingWrapper;
    private TextView statusView;
    /**
     * Filled once in onCreate, with one label per SKU at the same index.
     */
    private final List<String> labels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        setTitle(R.string.super_powers_title);

        statusView = findViewById(R.id.screen_header);
        statusView.setVisibility(View.VISIBLE);
        ListView list = findViewById(R.id.screen_list);

        billingWrapper = new GoogleBillingWrapper(MainApplication.getAppContext(), new GoogleBillingWrapper.BillingServiceCallbacks() {
            @Override
            public void onBillingUnavailable() {
                Utils.showStatusMessage(SuperPowersActivity.this, "No Google Billing available", -1);
            }

            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                Utils.showStatusMessage(SuperPowersActivity.this, getString(R.string.error_generic), 1);
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                if (purchases != null && !purchases.isEmpty()) {
                    // Only the first purchase in an update is delivered; any others in the same
                    // batch are not passed on here.
                    Purchase purchase = (Purchase) purchases.get(0);
                    deliver(purchase);
                }
            }
        });

        List<PriceObject> prices = DBHelper.getInstance(this).getPrices("subs");
        for (String sku : SKUS) {
            // The fallback label shows the raw SKU when no price row matches it.
            String label = getString(R.string.screens_super_powers_option, sku);
            for (PriceObject price : prices) {
                // If several price rows share a product id, the last one wins.
                if (sku.equals(price.getProductId())) {
                    label = getString(R.string.screens_super_powers_option, price.getTitle()) + "  " + price.getPriceText();
                }
            }
            labels.add(label);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                billingWrapper.launchPurchaseFlow(SuperPowersActivity.this, SKUS[position], BillingClient.ProductType.SUBS);
            }
        });

        showStatus();
    }

    private void showStatus() {
        ParseUser user = Utils.getCurrentParseUser();
        // A missing user or a missing vipExpDate gives null, which selects the plain "active" text
        // for a VIP user.
        Date expires = user != null ? user.getDate("vipExpDate") : null;
        // isVIP alone decides the state; the expiry date only changes the wording, so a VIP user
        // with a past date is still shown as active until that date.
        if (user != null && user.getBoolean("isVIP")) {
            statusView.setText(expires != null
                    ? getString(R.string.screens_super_powers_until, DateFormat.getDateInstance().format(expires))
                    : getString(R.string.screens_super_powers_active));
        } else {
            statusView.setText(R.string.vip_info);
        }
    }

    private void deliver(Purchase purchase) {
        String productId = purchase.getProducts().get(0);
        // Only the product id, order id and purchase token are filled in; the remaining Gift
        // fields are null or 0.
        final Gift gift = new Gift(productId, null, null, purchase.getOrderId(), purchase.getPurchaseToken(), 0);
        // Non-cancelable, so the dialog cannot be dismissed while the purchase is being processed.
        Utils.showNonCancelableProgressDialog(this);
        Utils.processGiftPurchase(this, gift, new CustomCallback() {
            @Override
            public void onFinished(Object object) {
                Utils.dismissProgressOnUi(SuperPowersActivity.this);
                Utils.loadUserAsync(SuperPowersActivity.this, new CustomCallback() {
                    @Override
                    public void onFinished(Object user) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStatus();
                            }
                        });
                    }
                });
            }

            @Override
            public void onSuccess(Object error) {
                Utils.dismissProgressOnUi(SuperPowersActivity.this);
                Utils.showStatusMessage(SuperPowersActivity.this, getString(R.string.error_generic), 1);
            }
        });
    }
}
