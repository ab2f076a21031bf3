/*
 * Asks MainApplication.imageLoader to load the sticker "smiles:2" into a new ImageView and waits
 * up to ten seconds for a drawable to appear. The test then checks the bitmap's width and that a
 * file was written under the cache directory.
 */
package chat.anti.helpers.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.parse.ParseConfigTestAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import chat.anti.MainApplication;
import chat.anti.TestSteps;

/**
 * A sticker that is neither bundled nor cached is downloaded from the asset host (the stand-in of
 * stubs/), kept in the cache and shown in the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetRepositoryTest {

    @After
    public void tearDown() {
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void missingImageIsDownloadedCachedAndShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(context);

        // The item key "smiles:2" is expected to be stored as assets/stickers/smiles_2 in the
        // cache, with the colon turned into an underscore.
        MainApplication.imageLoader.load(new StickerImageItem("smiles:2"), view);
        TestSteps.idleUntil(() -> view.getDrawable() != null, 10000);

        assertNotNull(view.getDrawable());
        // The drawable is assumed to be a BitmapDrawable; a width of 96 shows the image that was
        // fetched is the one being shown.
        assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(context.getCacheDir(), "assets/stickers/smiles_2").isFile());
    }
}
