package chat.anti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

/**
 * The main screen keeps the store's prices (from the billing stand-in's catalogue), so the super
 * powers list and the coin store show titles and prices; a super powers purchase stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StorePricesTest {

    @After
    public void tearDown() {
        Utils.setCurrentUser(null, null);
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void superPowersAndTheCoinStoreShowTitlesAndPricesAndNothingIsPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(store);
        packageManager.addIntentFilterForService(store, new IntentFilter(InAppBillingService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(store, new InAppBillingService().onBind(null));
        ParseUser user = new ParseUser();
        user.setUsername("prices" + Long.toString(System.nanoTime(), 36));
        user.setPassword("secret");
        user.signUp();
        Utils.setCurrentUser(user, null);

        Robolectric.buildActivity(MainSliderActivity.class).setup();
        DBHelper db = DBHelper.getInstance(app);
        for (int i = 0; i < 100 && (db.getPrices("subs").isEmpty() || db.getPrices("inapp").isEmpty()); i++) idle(100);

        SuperPowersActivity powers = Robolectric.buildActivity(SuperPowersActivity.class).setup().get();
        ListView list = powers.findViewById(R.id.screen_list);
        assertEquals("Super powers: 1 week  $1.99", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle(1000);
        user.fetch();
        assertFalse(user.getBoolean("isVIP"));

        AntiCoinStore coins = Robolectric.buildActivity(AntiCoinStore.class,
                new Intent(app, AntiCoinStore.class).putExtra("from_gift", "rose")).setup().get();
        idle(500);
        assertEquals("$0.99", ((TextView) coins.findViewById(2131361988)).getText().toString());
    }
}
