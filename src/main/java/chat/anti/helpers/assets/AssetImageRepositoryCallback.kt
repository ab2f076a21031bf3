package chat.anti.helpers.assets

import android.graphics.Bitmap

interface AssetImageRepositoryCallback {
	/**
	 * Gets the loaded image, or null when the downloaded file can't be decoded.
	 */
	fun onImageLoaded(bitmap: Bitmap?)
}
