/*
 * Runs GoogleBillingWrapper against the store that TestSteps.installStore puts in place, with
 * callbacks that write each outcome into a list. The test queries held purchases and launches a
 * buy of "rose". It then pumps the main looper until the query has answered and a failure has
 * arrived. Finally it checks that no purchase is held, that billing was available, that the buy
 * failed and that nothing was reported as paid.
 */
package chat.anti.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import chat.anti.MainApplication;
import chat.anti.TestSteps;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class GoogleBillingWrapperTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void storeHoldsNoPurchaseAndABuyEndsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSteps.installStore(app);

        // The callbacks only append to these lists and the loop below polls them; they are final
        // so the anonymous classes can capture them.
        final List<Object> failures = new ArrayList<>();
        final List<Object> paid = new ArrayList<>();
        final List<List> held = new ArrayList<>();
        GoogleBillingWrapper wrapper = new GoogleBillingWrapper(app, new GoogleBillingWrapper.BillingServiceCallbacks() {
            @Override
            public void onBillingUnavailable() {
                failures.add("unavailable");
            }

            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                failures.add(billingResult.getResponseCode());
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                paid.add(purchases);
            }
        });
        wrapper.queryPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                held.add(list);
            }
        });
        // setup() takes the activity through its creation lifecycle before it is handed to
        // launchPurchaseFlow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.launchPurchaseFlow(activity, "rose");

        // This waits for at most 500 rounds of idling plus a 10 ms sleep, roughly five seconds. It
        // stops as soon as the query has answered and a failure has come in, and the sleep gives
        // work on other threads time to post back.
        for (int i = 0; i < 500 && (held.isEmpty() || failures.isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // If the query never answered within the loop, held is empty and get(0) throws instead of
        // asserting.
        assertTrue(held.get(0).isEmpty());
        // The failure has to be a response code from onPurchaseFailed, not the marker written by
        // onBillingUnavailable.
        assertFalse(failures.contains("unavailable"));
        assertFalse(failures.isEmpty());
        assertTrue(paid.isEmpty());
    }
}
