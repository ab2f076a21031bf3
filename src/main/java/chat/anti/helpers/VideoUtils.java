package chat.anti.helpers;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.CancellationSignal;
import android.util.Size;

import java.io.File;
import java.io.IOException;

/**
 * Video thumbnails on API 29+, where the platform makes them from a file at a requested size.
 */
public class VideoUtils {

    public static Bitmap createThumbnail(String path, Size size, CancellationSignal signal) throws IOException {
        return ThumbnailUtils.createVideoThumbnail(new File(path), size, signal);
    }
}
