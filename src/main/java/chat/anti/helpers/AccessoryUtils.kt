/*
 * Renders an avatar bitmap with its accessories and caches it by avatar, accessory codes and
 * scale. buildAvatarBitmap builds the cache key and, on a miss, calls drawAccessories.
 * drawAccessories uses computeScale to see whether any accessory reaches past the avatar square.
 * If one does, it shrinks the avatar inside a canvas of the original width and shifts it. Each
 * accessory image is then placed by its stored position from AccesoriePosHelper, scaled from a
 * 128-unit layout.
 */
package chat.anti.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import chat.anti.MainApplication
import chat.anti.helpers.assets.AccessoryImageItem
import chat.anti.helpers.assets.AssetImageRepositoryCallback
import chat.anti.objects.AccesorieObject

/**
 * Returns a shrink factor and direction when accessories leave the square. With size 256 (scale
 * 2), y -10 and h 40 give accy -20, so the result is ((-20+256)/256 = 0.921875, "down"). If
 * instead y is 100, totalH is 280, so the result is (256/280, "up"). Top overflow is checked first
 * and wins if both occur. With no overflow the result is (1, "").
 */
fun computeScale(avatarId: Int, accesories: List<AccesorieObject>, size: Int, context: Context): Pair<Float, String> {
    var pair = Pair(1.0f, "")
    val scale = toFloatValue(size) / 128

    var up = 0f
    var low = 0f

    accesories.forEach {
        try {
            if (it.id != "0" && avatarId != 0) {
                getAccessoryKeys(it)?.let {
                    val posObj = AccesoriePosHelper.getInstance(context).findPosition(avatarId, it.first.replace("x2", "").replace("x3", ""))
                    if (posObj != null) {
                        val acch = toIntValue(toIntValue(posObj.h) * (if (scale == 0f) 1f else scale))

                        val accy = toFloatValue(posObj.y) * (if (scale == 0f) 1f else scale)

                        val totalH = accy + acch.toFloat()

                        if (accy < low) low = accy
                        if (totalH > up) up = totalH
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    if (low < 0) {
        pair = Pair((low + size) / size, "down")
    } else if (up > size) {
        pair = Pair(size / up, "up")
    }

    return pair
}

/**
 * Returns a pair of the short key and the long key. For example, slot "acc_hat" with id "3" gives
 * ("h3", "acc_hat_3"). An unknown slot keeps its full name as the prefix.
 */
fun getAccessoryKeys(acc: AccesorieObject?): Pair<String, String>? {
    if (acc == null) return null
    var newKey = acc.slot + "_" + acc.id
    var key = when (acc.slot) {
        "acc_hat" -> "h"
        "acc_eyes" -> "e"
        "acc_mouth" -> "c"
        else -> acc.slot
    } + acc.id
    return Pair(key, newKey)
}

/**
 * Uses the given codes when there are any, and otherwise derives them from accessories, so the
 * cache key and the parsed list always come from the same codes.
 */
fun buildAvatarBitmap(avatarId: Int, accessoryCodes: List<String>?, context: Context, scale: Float, size: Int = 0, accessories: List<AccesorieObject>? = null): Bitmap? {
    val codes = if (accessoryCodes != null) ArrayList<String>(accessoryCodes) else ArrayList()
    if (codes.isEmpty() || accessoryCodes == null) {
        codes += toAccessoryCodes(accessories)
    }
    val key = buildCacheKey(avatarId, codes, scale)
    val parsedAcc = Utils.parseAccessories(codes)
    // The accessories list is used directly only when no codes exist, which means it is null or
    // empty.
    val finalAcc = if (codes.isNotEmpty() || accessories == null) parsedAcc else accessories

    var result = getCached(key)

    if (result == null) {

        result = drawAccessories(avatarId, finalAcc, context, scale, size)
        cacheAvatar(key, result)
    }

    return result
}

/**
 * A slot outside the three known ones contributes just its id.
 */
fun toAccessoryCodes(accessories: List<AccesorieObject>?): List<String> {
    val result = ArrayList<String>()
    accessories?.forEach {
        result += (when (it.slot) {
            "acc_hat" -> "h"
            "acc_mouth" -> "c"
            "acc_eyes" -> "e"
            else -> ""
        } + it.id)
    }
    return result
}

/**
 * For example, avatar 5 with codes ["h3", "e1"] at scale 1.5 gives "5_h3e1_1.5", and with no codes
 * it gives "5_h0e0c0_1.5".
 */
fun buildCacheKey(avatarId: Int, codes: List<String>?, scale: Float): String {
    var finalKey = "${avatarId}_"
    if (!codes.isNullOrEmpty()) {
        codes.forEach { selected -> finalKey += selected }
    } else finalKey += "h0e0c0"
    return "${finalKey}_$scale"
}

/**
 * A null list gives the plain scaled avatar. A missing or non-positive width gives null.
 */
private fun drawAccessories(avatarId: Int, list: List<AccesorieObject>?, context: Context, scale: Float, size: Int): Bitmap? {
    val assetRepository = MainApplication.assetRepository
    if (list == null) return createScaledAvatar(avatarId, size, context, scale)

    val avatBounds = getAvatarBounds(avatarId, size, context, scale) ?: return null

    var w = avatBounds.first
    if (w <= 0) return null

    var accElems: String = ""
    list.forEach {
        val k = it.slot + it.id
        if (it.id != "0") accElems += k.replace("acc_hat", "h").replace("acc_eyes", "e").replace("acc_mouth", "c")
    }

    // The joined short codes of non-zero accessories, such as "h3e1", select the indexes that
    // applyAccessoryIndexes applies to the list before measuring.
    val indexes = context.getCoords(accElems)

    val listFixedNumbers = Utils.applyAccessoryIndexes(list, indexes)

    val pair = computeScale(avatarId, listFixedNumbers, w, context)
    val overflowScale = pair.first
    val overflowDirection = pair.second

    val newSc = scale * overflowScale

    var finalBitMap: Bitmap? = null

    var xSc = 0f
    var ySc = 0f

    // With no overflow, the avatar is only scaled and the accessory offsets stay 0.
    if (overflowScale == 1f) {
        finalBitMap = createScaledAvatar(avatarId, size, context, newSc)
    } else {
        // The canvas keeps the original width w, and the shrunken avatar is drawn inside it.
        val newAvatar = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newAvatar)

        val resizedAvatar = createScaledAvatar(avatarId, size, context, newSc)
        finalBitMap = resizedAvatar
        if (resizedAvatar != null) {
            val center = w / 2
            val xDiff = toFloatValue(center - resizedAvatar.width / 2)
            val yDiff = toFloatValue(center - resizedAvatar.height / 2)

            // "up" draws the avatar at the top edge, "down" shifts it down by the same offset again
            val yPos = when (overflowDirection) {
                "up" -> -yDiff
                "down" -> yDiff
                "left", "right" -> TODO()
                else -> yDiff
            }
            canvas.drawBitmap(resizedAvatar, xDiff, yDiff + yPos, null)

            // For example, with w 256 and a 236 by 236 resized avatar, yDiff is 10. For "up", the
            // avatar is drawn at (10, 0), so xSc is 10 and ySc is 0. The horizontal offset reuses
            // the vertical margin, which assumes a square avatar.
            val yOffset = (w - resizedAvatar.height) / 2
            xSc = toFloatValue(yOffset)
            ySc = toFloatValue(yOffset + yPos)
            // Positions are then scaled to the shrunken avatar's height instead of the canvas
            // width.
            w = resizedAvatar.height
            finalBitMap = newAvatar
        }
    }


    var finalImageCanvas: Canvas? = null

    try {
        // Canvas needs a mutable bitmap, so the result is copied as ARGB_8888 before anything is
        // drawn on it.
        finalBitMap = finalBitMap?.copy(Bitmap.Config.ARGB_8888, true)
    } catch (e: Exception) {
        // a failed copy keeps the original bitmap
    }
    if (finalBitMap != null) if (finalBitMap?.isMutable == true && finalBitMap?.isRecycled == false) {
        finalImageCanvas = Canvas(finalBitMap!!)
        // Stored positions use a 128-unit layout, so w 256 doubles every coordinate.
        var positionScale = toFloatValue(w) / 128
        if (positionScale == 0f) positionScale = 1f
        listFixedNumbers.forEach { it ->
            try {
                if (it.id != "0" && avatarId != 0) {
                    val result = getAccessoryKeys(it) ?: return@forEach
                    val newKey = result.second
                    val oldKey = result.first

                    var accessoryKey = newKey
                    // Keys have x2 or x3 removed because positions are stored once per base
                    // accessory.
                    if (accessoryKey.contains("x")) accessoryKey = accessoryKey.replace("x2", "").replace("x3", "")

                    var key = oldKey
                    if (key.contains("x")) key = key.replace("x2", "").replace("x3", "")

                    val type = it.slot
                    val bitmapValue = it.id

                    if (type != null && bitmapValue != null) {

                        val assetImgItem = AccessoryImageItem(type, bitmapValue)
                        // Drawing happens inside the callback, into the same bitmap that this
                        // function returns, and only when the repository delivers a non-null image
                        // that has a stored position.
                        assetRepository.getAssetImageOrDownload(assetImgItem, object: AssetImageRepositoryCallback {
                            override fun onImageLoaded(bitmap: Bitmap?) {
                                if (bitmap == null) return
                                val posObj = AccesoriePosHelper.getInstance(context).findPosition(avatarId, key)
                                if (posObj != null) {
                                    val xPos = toFloatValue(posObj.x) * (positionScale)
                                    val yPos = toFloatValue(posObj.y) * (positionScale)
                                    val width = toIntValue(toIntValue(posObj.w) * (positionScale))
                                    val height = toIntValue(toIntValue(posObj.h) * (positionScale))
                                    val rotation = toFloatValue(posObj.r)
                                    val xPivot = (toFloatValue(toIntValue(posObj.xr) * (positionScale)))
                                    val yPivot = (toFloatValue(toIntValue(posObj.yr) * (positionScale)))

                                    val accImg = Bitmap.createScaledBitmap(bitmap, width, height, false)

                                    try {
                                        val matrix = Matrix()
                                        matrix.setTranslate(xPos + xSc, yPos + ySc)
                                        // preRotate turns the image about the scaled pivot in its
                                        // own coordinates before the translation moves it into
                                        // place. The angle itself is not scaled.
                                        matrix.preRotate(rotation, xPivot, yPivot)
                                        finalImageCanvas?.drawBitmap(accImg, matrix, null)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        })

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    return finalBitMap
}
