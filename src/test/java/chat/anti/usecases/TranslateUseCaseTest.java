/*
 * Checks that TranslateUseCase asks the backend for a translation into the device's language. Each
 * test signs up a new user, translates "Hallo" and compares what the callback delivered with the
 * text prefixed by the expected language code in brackets. tearDown logs the user out and drops
 * the Parse SDK's static state, so the next test's Robolectric application begins without it.
 */
package chat.anti.usecases;

import static org.junit.Assert.assertEquals;

import com.parse.FunctionCallback;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;
import chat.anti.TestSteps;

/** Needs the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TranslateUseCaseTest {

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void textComesBackInTheDeviceLanguage() throws Exception {
        // The nanoTime suffix in base 36 gives each run a new user name, so sign-up never meets an
        // account made by an earlier run.
        TestSteps.signUp("translator" + Long.toString(System.nanoTime(), 36));

        assertEquals("[en] Hallo", translateHallo());
    }

    @Test
    public void simplifiedChineseGetsTheMainlandCode() throws Exception {
        Locale old = Locale.getDefault();
        // zh-Hans-CN carries a script subtag; the expected "[zh_CN]" means the use case must send
        // language and region joined by an underscore and leave the script out.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        try {
            TestSteps.signUp("hanzi" + Long.toString(System.nanoTime(), 36));

            assertEquals("[zh_CN] Hallo", translateHallo());
        } finally {
            // Restored in finally, so a failed assertion cannot leave the Chinese locale as the
            // default for later tests in the same JVM.
            Locale.setDefault(old);
        }
    }

    /** Translates "Hallo" for the signed-up user; the translation, or the error. */
    private static Object translateHallo() throws InterruptedException {
        final AtomicReference<Object> translated = new AtomicReference<>();
        TranslateUseCase.translate(RuntimeEnvironment.getApplication(), "Hallo", new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                // An error is stored in place of the result, so the wait ends and assertEquals
                // reports the exception; a null result with no error leaves the reference null and
                // only the 10000 limit ends the wait.
                translated.set(e == null ? result : e);
            }
        }, "none");
        TestSteps.idleUntil(() -> translated.get() != null, 10000);
        return translated.get();
    }
}
