package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.Gift;

/**
 * A coin pack bought in the store is refused by the billing stand-in (nothing is paid or granted),
 * and the error dialog leads to the purchase history, which lists the purchases kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CoinStoreTest {

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void anUnpaidCoinPackGrantsNothingAndThePurchaseHistoryListsKeptPurchases() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSteps.installStore(app);
        ParseUser user = TestSteps.signUp("coins" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);
        // A purchase paid earlier and kept until the server credits it (set by the test: the
        // stand-in store answers every purchase unpaid).
        DBHelper.getInstance(app).saveGift(new Gift("ac_rose_bag", "Roses x12", "10.69", "order-1", "token-1", 0));

        AntiCoinStore coins = Robolectric.buildActivity(AntiCoinStore.class,
                new Intent(app, AntiCoinStore.class).putExtra("from_gift", "rose")).setup().get();
        coins.findViewById(2131361984).performClick();
        coins.findViewById(2131362015).performClick();
        AlertDialog error = null;
        for (int i = 0; i < 200 && error == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(error);
        user.fetch();
        assertEquals(0, user.getInt("antiTokens"));

        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent history = shadowOf(coins).getNextStartedActivity();
        PurchaseHistory screen = Robolectric.buildActivity(PurchaseHistory.class, history).setup().get();
        ListView list = screen.findViewById(R.id.screen_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ac_rose_bag", ((Gift) list.getAdapter().getItem(0)).getProduct());
    }
}
