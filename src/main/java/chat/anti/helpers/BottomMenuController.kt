/*
 * Drives a bottom navigation bar by remembering the current and previous BottomMenuItem. Each
 * selectItem call dims the previous entry, tints the current one with the accent color and reports
 * its label text to itemListener. The Settings button and the avatar open SettingsActivity and
 * ProfileView themselves, while the chat, featured and profile views are exposed through getters
 * for the host to wire. The avatar image is built on the main dispatcher from the current Parse
 * user's avatar id and the accessories stored in DBHelper.
 */
package chat.anti.helpers

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import chat.anti.R
import chat.anti.activities.ProfileView
import chat.anti.settings.SettingsActivity
import chat.anti.views.RoundedImageView
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BottomMenuController(
    private val menuView: View,
    private val itemListener: ((String) -> Unit)?
) {

    /**
     * Both fields start as Chat, so the first updateMenuState dims and then highlights the same
     * entry. Chat ends up tinted, and itemListener fires once with its label during construction.
     */
    private var currentItem: BottomMenuItem = BottomMenuItem.Chat
    private var previousItem: BottomMenuItem = currentItem

    private val chatIcon: ImageView = menuView.findViewById(R.id.chatIcon)
    private val chatLabel: TextView = menuView.findViewById(R.id.chatLabel)

    private val featuredIcon: ImageView = menuView.findViewById(R.id.featuredIcon)
    private val featuredLabel: TextView = menuView.findViewById(R.id.featuredLabel)

    private val contactsIcon: ImageView = menuView.findViewById(R.id.contactsIcon)
    private val contactsLabel: TextView = menuView.findViewById(R.id.contactsLabel)

    private val settingsIcon: ImageView = menuView.findViewById(R.id.settingsIcon)
    private val settingsLabel: TextView = menuView.findViewById(R.id.settingsLabel)

    private val chatButton: View = menuView.findViewById(R.id.bottomChat)
    private val featuredButton: View = menuView.findViewById(R.id.bottomFeatured)
    private val profileButton: View = menuView.findViewById(R.id.bottomProfile)
    private val settingsButton: View = menuView.findViewById(R.id.bottomSettings)

    init {
        loadAvatar()
        setupSettingsClick()
        updateMenuState()
    }

    private fun setupSettingsClick() {
        settingsButton.setOnClickListener {
            // Tapping Settings while it is already the current item does nothing, so no second
            // SettingsActivity is started from here.
            if (currentItem == BottomMenuItem.Settings) return@setOnClickListener
            val intent = Intent(menuView.context, SettingsActivity::class.java)
            menuView.context.startActivity(intent)
        }
    }

    private fun updateMenuState() {
        // Profile has no icon and label pair here. Selecting it only dims the previous entry and
        // never calls itemListener.
        when (previousItem) {
            BottomMenuItem.Chat -> dimItem(chatIcon, chatLabel)
            BottomMenuItem.Featured -> dimItem(featuredIcon, featuredLabel)
            BottomMenuItem.Contacts -> dimItem(contactsIcon, contactsLabel)
            BottomMenuItem.Settings -> dimItem(settingsIcon, settingsLabel)
            BottomMenuItem.Profile -> { }
        }
        when (currentItem) {
            BottomMenuItem.Chat -> highlightItem(chatIcon, chatLabel)
            BottomMenuItem.Featured -> highlightItem(featuredIcon, featuredLabel)
            BottomMenuItem.Contacts -> highlightItem(contactsIcon, contactsLabel)
            BottomMenuItem.Settings -> highlightItem(settingsIcon, settingsLabel)
            BottomMenuItem.Profile -> { }
        }
    }

    private fun dimItem(icon: ImageView, label: TextView) {
        icon.imageTintList = ColorStateList.valueOf(menuView.resources.getColor(R.color.divider))
        label.setTextColor(menuView.resources.getColor(R.color.divider))
    }

    private fun highlightItem(icon: ImageView, label: TextView) {
        icon.imageTintList = ColorStateList.valueOf(menuView.resources.getColor(R.color.colorAccent))
        label.setTextColor(menuView.resources.getColor(R.color.colorAccent))
        // The listener fires on every highlight, including a reselect of the same item, because
        // selectItem does not compare the old and new items.
        itemListener?.invoke(label.text.toString())
    }

    private fun loadAvatar() {
        val currentUser = ParseUser.getCurrentUser() ?: return
        val avatarId = Utils.getAvatarId(currentUser)
        // A zero avatar id returns early and leaves the avatar view and its click listener as they
        // were.
        if (avatarId == 0) return

        val db = DBHelper.getInstance(menuView.context)
        // Accessories are read on the calling thread; only the bitmap build and the view update
        // run in the main-dispatcher coroutine.
        val accessories = db.getUserAccessories(currentUser.objectId)

        CoroutineScope(Dispatchers.Main).launch {
            val avatarImageView = menuView.findViewById<RoundedImageView>(R.id.bottomAvatar)
            val bitmap = buildAvatarBitmap(avatarId, accessories, menuView.context, 0.5f)

            avatarImageView.setImageBitmap(bitmap)

            avatarImageView.setOnClickListener {
                if (currentItem == BottomMenuItem.Profile) return@setOnClickListener
                val intent = Intent(menuView.context, ProfileView::class.java).apply {
                    putExtra("userId", currentUser.objectId)
                }
                menuView.context.startActivity(intent)
            }
        }
    }

    fun getChatButton(): View = chatButton
    fun getProfileButton(): View = profileButton
    fun getFeaturedButton(): View = featuredButton

    fun selectItem(item: BottomMenuItem) {
        previousItem = currentItem
        currentItem = item
        updateMenuState()
    }

    /**
     * Each call starts a new coroutine and sets a new click listener on the avatar, replacing the
     * previous listener.
     */
    fun refreshAvatar() {
        loadAvatar()
    }
}
