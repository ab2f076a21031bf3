package chat.anti.helpers.abtest

import chat.anti.helpers.Utils
import chat.anti.objects.DialogueSubType
import chat.anti.objects.SDialogue
import chat.anti.objects.SProfile

import com.parse.ParseUser

/**
 * Decides whether the gallery may be opened in a chat under the current round of the gallery
 * test. The other user's profile is read only when the rule needs it.
 */
class GalleryPhotoTest(
		private val currentUser: ParseUser?,
		private val dialogue: SDialogue?,
		private val iteration: GalleryTestIteration?,
		private val otherProfile: () -> SProfile?
) {
	/**
	 * Always true outside the test. In the SUPER_POWERS round a private chat that the other user
	 * has not accepted yet opens the gallery only for a user with unexpired super powers, or when
	 * the other user is a mate (contact status 1). Group chats stay open.
	 */
	fun isGalleryAllowed(): Boolean {
		if (iteration == null || iteration == GalleryTestIteration.CONTROL) return true
		if (dialogue?.subType != DialogueSubType.PRIVATE_AWAITING_ACCEPT) return true
		if (currentUser == null) return false
		if (currentUser.getBoolean("isVIP") && !Utils.isVipExpired(currentUser)) return true
		return otherProfile()?.contactStatus == 1
	}
}
