package chat.anti.helpers

import android.graphics.Bitmap
import android.util.LruCache
import org.json.JSONObject

/**
 * Process-wide state of AvatarCacheKt: composed avatar bitmaps by cache key, and the accessory
 * draw orders read from assets/misc/zcoords.json.
 */
object AvatarCache {
    var lruCache: LruCache<String, Bitmap>? = null
    var coords: JSONObject? = null
}
