package chat.anti.activities;

import static chat.anti.TestSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

/**
 * The main screen keeps the store's prices (from the billing stand-in's catalogue), so the super
 * powers list and the coin store show titles and prices; a super powers purchase reaches the store
 * and stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StorePricesTest {

    /** The billing service's transaction for a purchase's buy intent (getBuyIntentExtraParams). */
    private static final int BUY_INTENT = 8;

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    @Test
    public void superPowersAndTheCoinStoreShowTitlesAndPricesAndNothingIsPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> store = TestSteps.installStore(app);
        ParseUser user = TestSteps.signUp("prices" + Long.toString(System.nanoTime(), 36));
        Utils.setCurrentUser(user, null);

        Robolectric.buildActivity(MainSliderActivity.class).setup();
        DBHelper db = DBHelper.getInstance(app);
        for (int i = 0; i < 100 && (db.getPrices("subs").isEmpty() || db.getPrices("inapp").isEmpty()); i++) idle(100);

        SuperPowersActivity powers = Robolectric.buildActivity(SuperPowersActivity.class).setup().get();
        ListView list = powers.findViewById(R.id.screen_list);
        assertEquals("Super powers: 1 week  $1.99", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The subscription's purchase flow is launched at the store (buy intent), which refuses it.
        assertTrue(TestSteps.waitFor(() -> store.contains(BUY_INTENT)
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 50));
        assertEquals("Something went wrong.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notice_label)).getText().toString());
        user.fetch();
        assertFalse(user.getBoolean("isVIP"));

        AntiCoinStore coins = Robolectric.buildActivity(AntiCoinStore.class,
                new Intent(app, AntiCoinStore.class).putExtra("from_gift", "rose")).setup().get();
        idle(500);
        assertEquals("$0.99", ((TextView) coins.findViewById(2131361988)).getText().toString());
    }
}
