// Stand-in for the Play Store's billing service (package com.android.vending, action
// com.android.vending.billing.InAppBillingService.BIND), which the served Play Billing library binds to. No store is
// reachable here, so nothing can be paid: billing is reported as supported, no product is for sale, no purchase is
// held, and there is nothing to consume. The transaction codes are those the billing library 5.1.0 sends.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;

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
                    Bundle details = response(OK);
                    details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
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
