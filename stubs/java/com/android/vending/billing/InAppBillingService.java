// Stand-in for the Play Store's billing service (package com.android.vending, action
// com.android.vending.billing.InAppBillingService.BIND), which the served Play Billing library binds to. No store is
// reachable here, so nothing can be paid: billing is reported as supported, product queries are answered from a small
// catalogue of its own (title and price of the app's gifts, coin packs and super powers), every purchase is refused as
// unavailable, no purchase is held, and there is nothing to consume. The transaction codes are those the billing
// library 5.1.0 sends.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InAppBillingService extends Service {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_SKU_DETAILS = 2;
    private static final int GET_BUY_INTENT = 3;
    private static final int GET_PURCHASES = 4;
    private static final int CONSUME_PURCHASE = 5;
    private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    private static final int GET_PURCHASE_HISTORY = 9;
    private static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;

    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // The catalogue: product id -> {type, title, price in micros of USD, billing period of a subscription}.
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    private static void product(String id, String type, String title, long micros, String period) {
        PRODUCTS.put(id, new String[]{type, title, Long.toString(micros), period});
    }

    static {
        // The catalogue is fixed in code, whereas the Play Store serves the products and prices
        // set for the app in its store listing. A pack costs the gift's price times its count,
        // less 10% per step: ac_teddy_bag (step 2, 12 teddies) is 2990000 * 12 * 8 / 10 = 28704000
        // micros, shown as $28.70.
        product("sp1week", "subs", "1 week", 1990000, "P1W");
        product("sp1month", "subs", "1 month", 4990000, "P1M");
        product("sp3months", "subs", "3 months", 11990000, "P3M");
        product("sp6months", "subs", "6 months", 19990000, "P6M");
        product("sp12months", "subs", "12 months", 29990000, "P1Y");
        String[][] gifts = {{"rose", "rose", "Rose", "990000"}, {"teddy", "teddy", "Teddy bear", "2990000"},
                {"heart", "heart", "Heart", "4990000"}, {"diamond", "dia", "Diamond", "9990000"},
                {"diamond10", "10dia", "10 diamonds", "79990000"}};
        String[][] packs = {{"bit", "1"}, {"plenty", "5"}, {"bag", "12"}, {"roll", "30"}};
        for (String[] gift : gifts) {
            long micros = Long.parseLong(gift[3]);
            product(gift[0], "inapp", gift[2], micros, null);
            for (int step = 0; step < packs.length; step++) {
                int count = Integer.parseInt(packs[step][1]);
                // Bigger packs cost less per gift: 10% off per step.
                product("ac_" + gift[1] + "_" + packs[step][0], "inapp", gift[2] + " x" + count,
                        micros * count * (10 - step) / 10, null);
            }
        }
    }

    // The product details the billing library parses (ProductDetails JSON) for the asked ids of one type.
    private static ArrayList<String> details(String type, List<String> ids) {
        ArrayList<String> list = new ArrayList<>();
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            String[] p = PRODUCTS.get(id);
            if (p == null || !p[0].equals(type)) continue;
            try {
                // Every price is quoted in US dollars and formatted for the US locale, unlike the
                // Play Store, which quotes prices in the buyer's own currency.
                JSONObject price = new JSONObject()
                        .put("priceAmountMicros", Long.parseLong(p[2]))
                        .put("priceCurrencyCode", "USD")
                        .put("formattedPrice", String.format(Locale.US, "$%.2f", Long.parseLong(p[2]) / 1e6));
                JSONObject json = new JSONObject().put("productId", id).put("type", type)
                        .put("title", p[1]).put("name", p[1]).put("description", p[1])
                        .put("skuDetailsToken", "stand-in-" + id);
                if (p[3] == null) {
                    json.put("oneTimePurchaseOfferDetails", price);
                } else {
                    price.put("billingPeriod", p[3]).put("recurrenceMode", 1).put("billingCycleCount", 0);
                    json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                            .put("basePlanId", id).put("offerIdToken", "stand-in-" + id)
                            .put("pricingPhases", new JSONArray().put(price)).put("offerTags", new JSONArray())));
                }
                list.add(json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (reply == null) {
                return true;
            }
            reply.writeNoException();
            switch (code) {
                case IS_BILLING_SUPPORTED:
                case IS_BILLING_SUPPORTED_EXTRA_PARAMS:
                    reply.writeInt(OK);
                    break;
                case CONSUME_PURCHASE:
                    reply.writeInt(ITEM_NOT_OWNED);
                    break;
                case GET_SKU_DETAILS:
                case GET_SKU_DETAILS_EXTRA_PARAMS:
                    // (api version, package, product type, {ITEM_ID_LIST}, extra params)
                    data.enforceInterface(DESCRIPTOR);
                    data.readInt();
                    data.readString();
                    String type = data.readString();
                    Bundle asked = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                    Bundle details = response(OK);
                    details.putStringArrayList("DETAILS_LIST", details(type, asked.getStringArrayList("ITEM_ID_LIST")));
                    writeBundle(reply, details);
                    break;
                case GET_PURCHASES:
                case GET_PURCHASES_EXTRA_PARAMS:
                case GET_PURCHASE_HISTORY:
                    Bundle purchases = response(OK);
                    purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    writeBundle(reply, purchases);
                    break;
                case CONSUME_PURCHASE_EXTRA_PARAMS:
                    writeBundle(reply, response(ITEM_NOT_OWNED));
                    break;
                case GET_BUY_INTENT:
                case GET_BUY_INTENT_EXTRA_PARAMS:
                default:
                    // Purchase requests, and any code not handled above, get ITEM_UNAVAILABLE with
                    // no buy intent, where the Play Store would return a PendingIntent that opens
                    // its purchase screen.
                    writeBundle(reply, response(ITEM_UNAVAILABLE));
                    break;
            }
            return true;
        }
    };

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        bundle.putString("DEBUG_MESSAGE", "");
        return bundle;
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
