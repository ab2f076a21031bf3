package chat.anti.repositories;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ratePrefsSurviveSameVersionAndAreWipedAfterAnUpgrade() {
        PrefsRepositoryKt.getRatePrefs(context).edit().putInt("launches", 3).commit();
        assertEquals(3, PrefsRepositoryKt.getRatePrefs(context).getInt("launches", 0));

        SharedPreferences prefs = PrefsRepositoryKt.getPrefs(context);
        prefs.edit().putInt("saved_version", 7000).commit();
        assertEquals(0, PrefsRepositoryKt.getRatePrefs(context).getInt("launches", 0));
    }
}
