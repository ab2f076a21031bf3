/*
 * Sets the remote config flag designTester, starts the app through AppStart.launch, and expects it
 * to stop at DesignSelectorActivity. It then clicks the new-design button and checks that RegOne
 * starts next and the choice is stored. RemoteConfigManager is reset again in tearDown, together
 * with ParseConfigTestAccess.destroy, so the flag doesn't reach other tests.
 */
package chat.anti.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.activities.DesignSelectorActivity;
import chat.anti.activities.RegOne;
import chat.anti.repositories.PrefsRepository;

/** A design tester (remote config designTester) picks the design at the first start (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class DesignSelectorTest {

    @After
    public void tearDown() {
        RemoteConfigManager.reset();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void designTesterPicksTheNewDesignAndGoesOnToRegistration() throws Exception {
        // Clears any earlier values so that designTester is the only flag set.
        RemoteConfigManager.reset();
        RemoteConfigManager.setValue(RemoteConfigManager.Keys.designTester, true);

        Activity screen = AppStart.launch();
        assertEquals(DesignSelectorActivity.class, screen.getClass());
        screen.findViewById(R.id.design_new_button).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegOne.class.getName(), next.getComponent().getClassName());
        // The new design is stored as true.
        assertTrue(PrefsRepository.getInstance().getSelectedDesign());
    }
}
