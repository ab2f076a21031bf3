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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import chat.anti.MainApplication;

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
        ParseUser user = new ParseUser();
        user.setUsername("translator" + Long.toString(System.nanoTime(), 36));
        user.setPassword("secret");
        user.signUp();
        final AtomicReference<Object> translated = new AtomicReference<>();

        TranslateUseCase.translate(RuntimeEnvironment.getApplication(), "Hallo", new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                translated.set(e == null ? result : e);
            }
        }, "none");
        long end = System.currentTimeMillis() + 10000;
        while (translated.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("[en] Hallo", translated.get());
    }
}
