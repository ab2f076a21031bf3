/*
 * Checks shouldShowEula against the eulaVersion in the current Parse config and the version
 * accepted in PrefsRepository. With nothing accepted it shows the agreement. After accepting "3"
 * under config 3 it doesn't. Raising the config to 4 shows it again. The config value is an
 * integer, while the stored version is the string "3".
 */
package chat.anti.usecases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import chat.anti.MainApplication;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.prefs.eula.IEULAPrefsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DoNeedToShowEULATest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void eulaIsAskedAgainWhenTheBackendPublishesANewVersion() throws Exception {
        ParseConfigTestAccess.setCurrentConfig(Collections.singletonMap("eulaVersion", 3));
        assertTrue(DoNeedToShowEULA.shouldShowEula());

        IEULAPrefsManager prefs = PrefsRepository.getInstance();
        prefs.setAgreementAccepted(true);
        // The version is stored as a string and must match the config's integer 3.
        prefs.setAcceptedAgreementVersion("3");
        assertFalse(DoNeedToShowEULA.shouldShowEula());

        ParseConfigTestAccess.setCurrentConfig(Collections.singletonMap("eulaVersion", 4));
        assertTrue(DoNeedToShowEULA.shouldShowEula());
    }
}
