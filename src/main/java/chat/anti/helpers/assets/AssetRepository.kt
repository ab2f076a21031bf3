/*
 * Resolves asset images by first trying the item's own bundled or cached bitmap, then downloading
 * into AssetImageCache. buildUrl joins the assets_url resource, a folder per AssetImageType and
 * the item's file name. The callback path downloads on a new thread and delivers the re-read
 * cached bitmap on the main looper. getImageSync blocks its caller instead, and preloadItems runs
 * it for each item in turn off the main thread.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import chat.anti.R

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.jetbrains.anko.runOnUiThread

class AssetRepository(private val context: Context) {
	private val imageCache: AssetImageCache = AssetImageCache(context)
	
	private fun buildUrl(item: AssetRepositoryItem): String {
		val url = context.getString(R.string.assets_url)
		val folder = when (item.type) {
			AssetImageType.ACCESSORY -> "accs"
			AssetImageType.AVATAR -> "avatars"
			AssetImageType.STICKER -> "stickers"
		}
		return "$url/$folder/${item.getFileName()}"
	}
	
	fun preloadItems(itemList: List<AssetRepositoryItem>, onLoadFinished: () -> Unit) {
		// Items are fetched one after another, and a failed download makes getImageSync return
		// null without stopping the loop.
		Thread {
			itemList.forEach { item ->
				getImageSync(item)
			}
			
			// Runs after every item has been tried, whether or not the downloads succeeded.
			context.runOnUiThread {
				onLoadFinished()
				
			}
		}.start()
	}
	
	fun getAssetImageOrDownload(assetRepositoryItem: AssetRepositoryItem, imageView: ImageView) {
		getAssetImageOrDownload(assetRepositoryItem, object : AssetImageRepositoryCallback {
			override fun onImageLoaded(bitmap: Bitmap?) {
				imageView.setImageBitmap(bitmap)
			}
		})
	}
	
	fun getAssetImageOrDownload(
			assetRepositoryItem: AssetRepositoryItem,
			callback: AssetImageRepositoryCallback
	) {
		val bitmap = assetRepositoryItem.loadBitmap(context, imageCache)
		// A local hit is delivered synchronously on the caller's thread, with no thread started.
		if (bitmap != null) {
			callback.onImageLoaded(bitmap)
			return
		}
		
		Thread {
			try {
				downloadToCache(assetRepositoryItem)
				Log.d("Repo!", assetRepositoryItem.getKey())

				// Posts to the main thread because callers such as the ImageView overload touch
				// views. The bitmap can still be null if the cache cannot decode the file.
				Handler(Looper.getMainLooper()).post() {
					callback.onImageLoaded(
							imageCache.getBitmap(
									assetRepositoryItem.type,
									assetRepositoryItem.getKey()
							)
					)
				}
				
				
			} catch (e: Exception) {
				// On failure the callback is never invoked, so callers get no signal.
				e.printStackTrace()
				val message = "Error downloading asset file ${assetRepositoryItem.getFileName()}"
				FirebaseCrashlytics.getInstance().log(message)
				FirebaseCrashlytics.getInstance().recordException(e)
			}
		}.start()
	}
	
	fun getImageSync(assetRepositoryItem: AssetRepositoryItem): Bitmap? {
		val bitmap = assetRepositoryItem.loadBitmap(context, imageCache)
		if (bitmap != null) {
			return bitmap
		}
		// Blocks the calling thread until the download and cache read finish.
		return runBlocking(Dispatchers.IO) {
			try {
				downloadToCache(assetRepositoryItem)
				
				val cache = imageCache.getBitmap(
						assetRepositoryItem.type,
						assetRepositoryItem.getKey()
				)
				
				return@runBlocking cache
			} catch (e: Exception) {
				e.printStackTrace()
				val message = "Error downloading asset blocking! file ${assetRepositoryItem.getFileName()}"
				FirebaseCrashlytics.getInstance().log(message)
				FirebaseCrashlytics.getInstance().recordException(e)
			}
			return@runBlocking null
		}
	}
	
	/**
	 * Reads the item's whole download first, then writes it over the cache file under the item's
	 * key. A failed write deletes the partial file and rethrows.
	 */
	private fun downloadToCache(assetRepositoryItem: AssetRepositoryItem) {
		// Reading fully before opening the cache file means a failed fetch leaves any existing
		// cache file untouched.
		val bytes = URL(buildUrl(assetRepositoryItem)).openStream().use { it.readBytes() }
		val cacheFile = imageCache.getFile(assetRepositoryItem.type, assetRepositoryItem.getKey())
		try {
			FileOutputStream(cacheFile, false).use {
				it.write(bytes)
				it.flush()
			}
		} catch (e: Exception) {
			cacheFile.delete()
			throw e
		}
	}
}
