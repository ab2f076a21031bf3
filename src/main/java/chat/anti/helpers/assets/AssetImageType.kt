package chat.anti.helpers.assets

/**
 * The kinds of asset images; each has its own folder on the asset host and in the cache.
 */
enum class AssetImageType {
	ACCESSORY,
	AVATAR,
	STICKER
}
