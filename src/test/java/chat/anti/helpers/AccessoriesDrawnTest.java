package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import chat.anti.MainApplication;
import chat.anti.TestSteps;
import chat.anti.helpers.assets.AccessoryImageItem;
import chat.anti.newiap.IAPRepository;
import chat.anti.repositories.PrefsRepository;

/**
 * Fetching the in-app catalogue (v1:iap.all of the Parse stand-in) makes the accessory-position
 * database of its version, so a fresh user's avatar is drawn with the accessories it wears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessoriesDrawnTest {

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void theCatalogueFetchLetsAccessoriesBeDrawnOnTheAvatar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ParseUser user = TestSteps.signUp("drawn" + Long.toString(System.nanoTime(), 36));
        AvatarCacheKt.clearCache();

        IAPRepository.Companion.get(context, null);
        TestSteps.idleUntil(() -> PrefsRepository.getInstance().getCurrentVersion() == 1, 15000);
        assertEquals(1, PrefsRepository.getInstance().getCurrentVersion());

        // The accessories' images come from the asset host, as the app's preload fetches them.
        MainApplication.assetRepository.getImageSync(new AccessoryImageItem("acc_hat", "2"));
        MainApplication.assetRepository.getImageSync(new AccessoryImageItem("acc_eyes", "3"));
        Bitmap plain = AccessoryUtilsKt.buildAvatarBitmap(5, null, context, 1f, 0, null);
        Bitmap dressed = AccessoryUtilsKt.buildAvatarBitmap(5, Arrays.asList("h2", "e3"), context, 1f, 0, null);
        assertFalse(plain.sameAs(dressed));
    }
}
