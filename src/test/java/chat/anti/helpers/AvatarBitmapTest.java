package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import chat.anti.MainApplication;
import chat.anti.helpers.assets.AccessoryImageItem;
import chat.anti.repositories.PrefsRepository;

/**
 * The bundled accessory-position map is imported, and an avatar with a hat is drawn with the hat
 * in the box its row gives (avatar a1, hat h1: x 24, y 0, w 80, h 40 on 128 px).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarBitmapTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void accessoryIsDrawnAtItsStoredPosition() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AvatarCacheKt.clearCache();
        new AccessoriesCoordStorageManager(context).checkForUpdate(1);
        long end = System.currentTimeMillis() + 10000;
        while (PrefsRepository.getInstance().getCurrentVersion() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, PrefsRepository.getInstance().getCurrentVersion());
        // The hat's image comes from the asset host, as the app's preload fetches it.
        Bitmap hat = MainApplication.assetRepository.getImageSync(new AccessoryImageItem("acc_hat", "1"));
        assertNotNull(hat);

        Bitmap plain = AccessoryUtilsKt.buildAvatarBitmap(1, null, context, 1f, 0, null);
        Bitmap withHat = AccessoryUtilsKt.buildAvatarBitmap(1, Collections.singletonList("h1"), context, 1f, 0, null);

        assertEquals(128, withHat.getWidth());
        assertEquals(hat.getPixel(0, 0), withHat.getPixel(64, 20));
        assertNotEquals(plain.getPixel(64, 20), withHat.getPixel(64, 20));
        assertEquals(plain.getPixel(64, 90), withHat.getPixel(64, 90));
    }
}
