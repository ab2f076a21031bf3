package chat.anti.helpers.assets

import android.widget.ImageView

/**
 * Shows asset images in views: a bundled or cached image at once, a missing one once the
 * repository has downloaded it.
 */
class AssetImageLoader(private val repository: AssetRepository) {
	fun load(item: AssetRepositoryItem, imageView: ImageView) {
		repository.getAssetImageOrDownload(item, imageView)
	}
}
