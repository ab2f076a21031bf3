package chat.anti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.vending.billing.InAppBillingService;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;

/**
 * Steps many tests share: a user signed up on the Parse stand-in (stubs/), the state a test leaves
 * behind cleared, and waits for work of other threads that the main looper finishes.
 */
public final class TestSteps {

    private TestSteps() {
    }

    /** Logs out, then signs a new user up with password "secret" and the fields given as key, value, ...; the user is Parse's current one. */
    public static ParseUser signUp(String username, Object... keysAndValues) throws ParseException {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword("secret");
        for (int i = 0; i < keysAndValues.length; i += 2) user.put((String) keysAndValues[i], keysAndValues[i + 1]);
        user.signUp();
        return user;
    }

    /** Forgets the app's user, Parse's session and the Parse config of the test. */
    public static void tearDown() {
        Utils.setCurrentUser(null, null);
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    /** Drops the PubNub clients; the next one watches this test's application for the screen in front. */
    public static void resetPubNub() throws Exception {
        PubNubHelper.unsubscribeAll(null);
        // PubNubHelper registers its resumed-screen tracker on the first application only; each test
        // has an application of its own.
        Field tracker = PubNubHelper.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    /** Sleeps 50 ms and idles the main looper until done holds, for up to millis. */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Sleeps 50 ms and idles the main looper until result gives a value, for up to 10 s; the value, or null. */
    public static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T value = result.get();
        while (value == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            value = result.get();
        }
        return value;
    }

    /** Idles the main looper and sleeps 50 ms until the activity starts a screen of the given class, for up to millis; its intent, or null. */
    public static Intent waitForStart(Activity activity, Class<?> screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(screen.getName())) return started;
            Thread.sleep(50);
        }
        return null;
    }

    /** Idles the main looper, then sleeps 50 ms, until millis have passed. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Idles the main looper for idleMillis at a time until the condition holds, for up to 20 s. */
    public static boolean waitFor(Callable<Boolean> condition, long idleMillis) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(idleMillis, TimeUnit.MILLISECONDS);
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Puts the billing stand-in (stubs/) on the device as the app store's billing service; returns
     * the transaction codes the app sends it, in order.
     */
    public static List<Integer> installStore(Application app) {
        ComponentName store = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(store);
        packageManager.addIntentFilterForService(store, new IntentFilter(InAppBillingService.ACTION));
        final IBinder service = new InAppBillingService().onBind(null);
        final List<Integer> calls = new CopyOnWriteArrayList<>();
        shadowOf(app).setComponentNameAndServiceForBindService(store, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                calls.add(code);
                return service.transact(code, data, reply, flags);
            }
        });
        return calls;
    }

    /** The first alarm set that sends a broadcast, or null. */
    public static ShadowAlarmManager.ScheduledAlarm broadcastAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isBroadcast()) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Turns System.exit, which the app calls to end its process, into a SecurityException on the
     * calling thread, and records each status asked for; {@link #allowExit()} undoes it.
     */
    @SuppressWarnings("removal")
    public static List<Integer> trapExit() {
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                statuses.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        return statuses;
    }

    @SuppressWarnings("removal")
    public static void allowExit() {
        System.setSecurityManager(null);
    }
}
