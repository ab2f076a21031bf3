/*
 * Checks that the debug menu's design switch overrides the remote config value, and that the reset
 * button removes the override and unchecks the switch.
 */
package chat.anti.activities.debugmenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.RemoteConfigManager;

/** The debug menu's switches override the remote config until Reset drops the overrides. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DebugMenuTest {

    @After
    public void tearDown() {
        // Resets the RemoteConfigManager singleton so an override set here doesn't carry into
        // later tests.
        RemoteConfigManager.reset();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void switchOverridesTheConfigUntilReset() {
        DebugMenuActivity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        SwitchCompat designSwitcher = menu.findViewById(R.id.design_switcher);
        // With no override the remote value is false, so the click below is what turns it on.
        assertFalse(RemoteConfigManager.getInstance().showDesignSwitcher());

        designSwitcher.performClick();
        assertTrue(RemoteConfigManager.getInstance().showDesignSwitcher());

        menu.findViewById(R.id.reset_progress_btn).performClick();
        assertFalse(RemoteConfigManager.getInstance().showDesignSwitcher());
        // The reset must also uncheck the switch on screen, not only the stored value.
        assertFalse(designSwitcher.isChecked());
    }
}
