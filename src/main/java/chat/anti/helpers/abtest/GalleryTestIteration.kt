package chat.anti.helpers.abtest

/**
 * The round of the gallery photo test the backend's config names under "galleryTestIteration":
 * CONTROL leaves the gallery open; SUPER_POWERS keeps it for users with super powers in private
 * chats the other user has not accepted yet.
 */
enum class GalleryTestIteration {
	CONTROL,
	SUPER_POWERS;
	
	companion object {
		/** Null for a missing or unknown name. */
		fun parse(name: String?): GalleryTestIteration? = values().firstOrNull { it.name.equals(name, ignoreCase = true) }
	}
}
