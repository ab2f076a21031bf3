/*
 * Checks the order in which RemoteConfigManager resolves a flag. A built-in default applies first,
 * then the current Parse config replaces it, then a value given to setValue wins over both until
 * reset clears it. tearDown resets the manager and destroys the Parse config, so each test starts
 * from the defaults.
 */
package chat.anti;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RemoteConfigManagerTest {

    @After
    public void tearDown() {
        RemoteConfigManager.reset();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void backendValuesReplaceDefaultsAndOverridesWinUntilReset() throws Exception {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        assertTrue(config.isEulaEnabled());
        assertFalse(config.showDesignSwitcher());

        // The config change shows on the instance fetched earlier, so the manager reads the
        // backend value when asked.
        ParseConfigTestAccess.setCurrentConfig(Collections.singletonMap("eulaEnabled", false));
        assertFalse(config.isEulaEnabled());

        RemoteConfigManager.setValue(RemoteConfigManager.Keys.eulaEnabled, true);
        RemoteConfigManager.setValue(RemoteConfigManager.Keys.showDesignSwitcher, true);
        assertTrue(RemoteConfigManager.getInstance().isEulaEnabled());
        assertTrue(RemoteConfigManager.getInstance().showDesignSwitcher());

        // reset drops only the setValue overrides: eulaEnabled falls back to the backend's false,
        // and showDesignSwitcher falls back to its default false.
        RemoteConfigManager.reset();
        assertFalse(RemoteConfigManager.getInstance().isEulaEnabled());
        assertFalse(RemoteConfigManager.getInstance().showDesignSwitcher());
    }
}
