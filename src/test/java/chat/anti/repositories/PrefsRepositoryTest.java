/*
 * Checks that PrefsRepository, the Kotlin-level prefs helpers and MainPrefsManager share the same
 * stored values under different names. It also checks that rate prefs and the launch count reset
 * on an upgrade. Each test reads back through a different accessor from the one that wrote.
 */
package chat.anti.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import com.parse.ParseConfigTestAccess;
import chat.anti.repositories.prefs.main.IMainPrefsManager;
import chat.anti.repositories.prefs.main.MainPrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void ratePrefsSurviveSameVersionAndAreWipedAfterAnUpgrade() {
        // commit() writes synchronously, so the read that follows sees 3.
        PrefsRepositoryKt.getRatePrefs(context).edit().putInt("launches", 3).commit();
        assertEquals(3, PrefsRepositoryKt.getRatePrefs(context).getInt("launches", 0));

        SharedPreferences prefs = PrefsRepositoryKt.getPrefs(context);
        // A saved_version written directly, without the upgrade receiver, is enough for the next
        // getRatePrefs to hand back a store with the launch count gone.
        prefs.edit().putInt("saved_version", 7000).commit();
        assertEquals(0, PrefsRepositoryKt.getRatePrefs(context).getInt("launches", 0));
    }

    @Test
    public void valuesWrittenUnderOneNameAreReadUnderTheOther() {
        PrefsRepository repository = new PrefsRepository(context);
        MainPrefsManager mainPrefs = new MainPrefsManager(PrefsRepositoryKt.getPrefs(context));

        // The repository's spam-filter flag is read back through MainPrefsManager's own name for
        // it.
        repository.setNotificationSpamFilterEnabled(true);
        assertTrue(mainPrefs.isEnableNotificationSpamFilter());

        repository.setScheduledMessage("come back");
        // A fresh test store starts the retention count at 0, so one increase gives the 1 asserted
        // below.
        repository.increaseRetentionCount();
        assertEquals("come back", mainPrefs.getRetnotMessage());
        assertEquals(1, repository.getRetentionCount());

        ((IMainPrefsManager) repository).setCountry("de");
        assertEquals("de", repository.getSavedCountryCode());

        // A link stored as the invite link comes back as the referrer.
        repository.setInviteLink("http://127.0.0.1:8086/l/abc");
        assertEquals("http://127.0.0.1:8086/l/abc", repository.getReferrer());

        repository.setAppRated(true);
        assertTrue(repository.hasRatedPositive());
        // setDefaultValues clears the positive-rating flag that the repository set just above.
        mainPrefs.setDefaultValues();
        assertFalse(repository.hasRatedPositive());
    }

    @Test
    @Config(application = MainApplication.class)
    public void everyStartCountsALaunchUntilTheAppIsUpgraded() {
        PrefsRepository repository = PrefsRepository.getInstance();
        // MainApplication's start has already counted one launch before the test body runs.
        assertEquals(1, repository.getLaunchTimes());

        new MainPrefsManager(PrefsRepositoryKt.getPrefs(context)).incrementLaunch();
        assertEquals(2, repository.getLaunchTimes());

        // An upgrade resets the launch count to 0, whatever it had reached (2 here).
        repository.onAppUpgraded();
        assertEquals(0, repository.getLaunchTimes());
    }
}
