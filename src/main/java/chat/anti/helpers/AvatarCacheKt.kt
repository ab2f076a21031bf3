/*
 * Keeps decoded avatar bitmaps in one lazily created LRU cache held on AvatarCache, and looks up
 * per-key coordinate triples from the zcoords asset.
 */
@file:JvmName("AvatarCacheKt")

package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import org.json.JSONArray

fun cacheAvatar(key: String, bitmap: Bitmap?) {
    initCache()
    val cached = getCached(key)
    // An entry already cached for the key is kept, and a null bitmap is ignored.
    if (cached == null && bitmap != null) AvatarCache.lruCache?.put(key, bitmap)
}

fun clearCache() {
    AvatarCache.lruCache?.evictAll()
}

fun getCached(key: String): Bitmap? {
    initCache()
    return AvatarCache.lruCache?.get(key)
}

fun Context.getCoords(s: String?): IntArray {
    var coords = intArrayOf(3, 2, 1)
    // The default {3, 2, 1} is returned for a null or empty key, a null asset read, a missing key,
    // or a value that is not a convertible array.
    if (s.isNullOrEmpty()) return coords
    if (AvatarCache.coords == null) AvatarCache.coords = Utils.readAssetJson("zcoords", this)
    val coordsJson = AvatarCache.coords ?: return coords
    if (coordsJson.has(s)) {
        val targetCoords = coordsJson.get(s)
        if (targetCoords is JSONArray) coords = jsonArrayToIntArray(targetCoords) ?: coords
    }
    return coords
}

fun initCache() {
    if (AvatarCache.lruCache == null) {
        // The budget is in KB and is one twentieth of the max heap, matching sizeOf's KB units;
        // for example, a 256 MB heap gives 13107 KB.
        val cacheSize = ((Runtime.getRuntime().maxMemory() / 1024) / 20).toInt()
        AvatarCache.lruCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }
}
