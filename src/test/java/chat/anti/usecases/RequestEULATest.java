/*
 * With newEulaEnabled on and eulaVersion 5 in the config, RequestEULA.request shows the agreement
 * dialog on a plain AppCompatActivity. The test clicks agree and checks four things: the accept
 * callback ran, the prefs hold acceptance and version "5", and shouldShowEula then returns false.
 * The callbacks are Kotlin functions returning Unit, so each lambda returns Unit.INSTANCE. An
 * AtomicReference records which one ran.
 */
package chat.anti.usecases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.prefs.eula.IEULAPrefsManager;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RequestEULATest {

    @After
    public void tearDown() {
        // Both the remote config and the Parse config are reset so that the flag and eulaVersion 5
        // don't reach other tests.
        RemoteConfigManager.reset();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void acceptingTheAgreementDialogStoresTheCurrentVersion() throws Exception {
        RemoteConfigManager.setValue(RemoteConfigManager.Keys.newEulaEnabled, true);
        ParseConfigTestAccess.setCurrentConfig(Collections.singletonMap("eulaVersion", 5));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final AtomicReference<String> outcome = new AtomicReference<>();

        RequestEULA.request(activity,
                () -> { outcome.set("accepted"); return Unit.INSTANCE; },
                () -> { outcome.set("declined"); return Unit.INSTANCE; });
        // Runs the dialog's fragment commit so that findFragmentByTag("eula") finds it and
        // requireView has a view.
        ShadowLooper.idleMainLooper();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("eula");
        dialog.requireView().findViewById(R.id.eula_agree_btn).performClick();
        // Runs the work posted by the click before the callback result and the prefs are checked.
        ShadowLooper.idleMainLooper();

        assertEquals("accepted", outcome.get());
        IEULAPrefsManager prefs = PrefsRepository.getInstance();
        assertTrue(prefs.isAgreementAccepted());
        // The stored version is the config's 5 as the string "5".
        assertEquals("5", prefs.getAcceptedAgreementVersion());
        assertFalse(DoNeedToShowEULA.shouldShowEula());
    }
}
