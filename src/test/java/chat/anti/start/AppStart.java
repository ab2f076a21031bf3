package chat.anti.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import chat.anti.RemoteConfigManager;
import chat.anti.helpers.abtest.NewDesignTest;
import chat.anti.repositories.PrefsRepository;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the app's launcher (the manifest's MAIN/LAUNCHER activity) under
 * Robolectric, follows each screen it opens to the first one that waits for the user, prints that screen's
 * class and visible texts and saves a PNG of it (-DappStart.png, default target/start-screen.png).
 * Left out of the normal test run; {@link LauncherTest} checks where it ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Real time a screen gets to open the next one (the splash waits up to 3 s for the remote config). */
    private static final long QUIET_MS = 5000;

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("appStart.png", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /** Starts the launcher and every screen it hands on to; returns the screen that opens none. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // NewDesignTest reads the prefs and the remote config once per process: a start is a new one.
        setOnce("prefs$delegate", PrefsRepository.getInstance());
        setOnce("remoteConfig$delegate", RemoteConfigManager.getInstance());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        while (intent != null) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            intent = nextStarted(screen);
        }
        return screen;
    }

    private static void setOnce(String lazyField, Object value) throws Exception {
        Field field = NewDesignTest.class.getDeclaredField(lazyField);
        field.setAccessible(true);
        Object lazy = field.get(null);
        Field held = lazy.getClass().getDeclaredField("_value");
        held.setAccessible(true);
        held.set(lazy, value);
    }

    private static Intent nextStarted(Activity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ShadowLooper.idleMainLooper();
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
