/*
 * Renders the list of blocked profiles, each row with a name, an avatar and a pair of
 * unblock/block buttons of which only one is visible. getView reuses rows through a ViewHolder
 * kept in the view tag, binds the profile at the position, and picks the visible button from
 * unblockedIds. A button click calls the remote block or unblock helper, records or drops the id
 * in unblockedIds, and swaps the buttons at once. The local database update runs in that helper's
 * callback on a background thread. Clicking the name or the avatar opens the profile.
 */
package chat.anti.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import chat.anti.R
import chat.anti.asynctasks.AvatarFetcher
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.blockUser
import chat.anti.helpers.openProfile
import chat.anti.helpers.runInBackground
import chat.anti.helpers.unblockUser
import chat.anti.interfaces.CustomCallback
import chat.anti.objects.SProfile

class BlockedUsersAdapter(
    private val activity: Activity,
    private val userList: List<SProfile>,
) : ArrayAdapter<SProfile>(activity, R.layout.blocked_list_item, userList) {

    /**
     * Holds only ids unblocked through this adapter, and onBlockClicked removes them again; it
     * starts empty, so every row first shows the unblock button, and getView reads it because
     * recycled rows cannot rely on the buttons' last visibility.
     */
    private val unblockedIds = mutableSetOf<String>()

    /**
     * Holds the four row views, looked up once at inflation; the fields are nullable but getView
     * fills all of them through non-null asserts.
     */
    class ViewHolder {
        var nameView: TextView? = null
        var avatarView: ImageView? = null
        var unblockButton: Button? = null
        var blockButton: Button? = null
    }

    /**
     * Bound to the unblock button. The remote call runs first, and its callback
     * removes the local record on a background thread. Both ids are required, so with either null
     * the click does nothing. The buttons swap at once without waiting for the result.
     */
    private fun onUnblockClicked(
        authorId: String?,
        userId: String?,
        adapter: BlockedUsersAdapter,
        holder: ViewHolder,
        view: View,
    ) {
        if (authorId != null && userId != null) {
            unblockUser(userId, adapter.activity, object : CustomCallback() {
                override fun onFinished(result: Any) {
                    runInBackground {
                        // This three-argument call with the adapter first resolves to the private
                        // unblockUser below, not to the imported helper that opens the enclosing
                        // call.
                        unblockUser(adapter, userId, authorId)
                    }
                }
            })
            // The id is added before any result arrives, so a later bind of this user's row shows
            // the block button regardless of the remote outcome.
            unblockedIds.add(userId)
            holder.unblockButton?.setVisibility(View.GONE)
            holder.blockButton?.setVisibility(View.VISIBLE)
        }
    }

    private fun unblockUser(adapter: BlockedUsersAdapter, userId: String, authorId: String?) {
        // authorId may be null here and is passed on as is to removeBlockedUser.
        DBHelper.getInstance(adapter.activity).removeBlockedUser(userId, authorId)
    }

    /**
     * This mirrors onUnblockClicked: it blocks userIdToBlock and saves it with authorId, which may
     * be null.
     */
    private fun onBlockClicked(
        userIdToBlock: String?,
        adapter: BlockedUsersAdapter,
        holder: ViewHolder,
        authorId: String?,
        view: View,
    ) {
        // A null id makes the click a no-op; unlike unblocking, a null authorId does not stop the
        // block.
        if (userIdToBlock != null) {
            blockUser(userIdToBlock, adapter.activity, object : CustomCallback() {
                override fun onFinished(result: Any) {
                    runInBackground {
                        blockUser(adapter, userIdToBlock, authorId)
                    }
                }
            })
            // Dropping the id means the next bind of this user's row shows the unblock button
            // again.
            unblockedIds.remove(userIdToBlock)
            holder.unblockButton?.setVisibility(View.VISIBLE)
            holder.blockButton?.setVisibility(View.GONE)
        }
    }

    /**
     * Name and avatar clicks take the same path, opening the profile with the user's id and
     * avatar.
     */
    private fun onNameClicked(adapter: BlockedUsersAdapter, user: SProfile, view: View) {
        adapter.activity.openProfile(user.getUserId(), user.getAvatar(), true)
    }

    private fun onAvatarClicked(adapter: BlockedUsersAdapter, user: SProfile, view: View) {
        adapter.activity.openProfile(user.getUserId(), user.getAvatar(), true)
    }

    private fun blockUser(adapter: BlockedUsersAdapter, userId: String, authorId: String?) {
        DBHelper.getInstance(adapter.activity).addBlockedUser(userId, authorId)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        // A fresh row is inflated and its views cached in the tag; a recycled row reuses its
        // ViewHolder, so every visibility and listener is set again below.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.blocked_list_item, null)

            viewHolder = ViewHolder()
            // Each lookup is non-null asserted, so the layout must contain all four ids or
            // building the row throws.
            viewHolder.nameView = view.findViewById<View>(R.id.blocked_user_name)!! as TextView
            viewHolder.avatarView = view.findViewById<View>(R.id.avatar_cell_image_view)!! as ImageView
            viewHolder.unblockButton = view.findViewById<View>(R.id.from_blocked)!! as Button
            viewHolder.blockButton = view.findViewById<View>(R.id.to_blocked)!! as Button

            view.setTag(viewHolder)
        } else {
            view = convertView
            viewHolder = view.getTag() as ViewHolder
        }

        val user = userList[position]
        val userId = user.getUserId()
        // The current user is read on every bind; with no user, authorId is null and unblock
        // clicks in this row do nothing.
        val author = Utils.getCurrentParseUser()
        val authorId = author?.getObjectId()
        viewHolder.nameView?.setText(user.getName())
        // A null userId counts as still blocked. Example: after unblocking id "u1", a row bound to
        // u1 hides unblock and shows block.
        val unblocked = userId != null && userId in unblockedIds
        viewHolder.unblockButton?.setVisibility(if (unblocked) View.GONE else View.VISIBLE)
        viewHolder.blockButton?.setVisibility(if (unblocked) View.VISIBLE else View.GONE)

        // A new avatar load starts on every bind, targeting this row's image view.
        AvatarFetcher(
            viewHolder.avatarView,
            user.getAvatar(),
            null,
            activity,
            0.3f,
            0
        ).execute()

        // Listeners are replaced on each bind so they capture this row's userId, authorId and
        // profile rather than those of the item the view last showed.
        viewHolder.unblockButton?.setOnClickListener { view1 ->
            onUnblockClicked(authorId, userId, this, viewHolder, view1)
        }

        viewHolder.blockButton?.setOnClickListener { view1 ->
            onBlockClicked(userId, this, viewHolder, authorId, view1)
        }

        viewHolder.nameView?.setOnClickListener { view1 ->
            onNameClicked(this, user, view1)
        }

        viewHolder.avatarView?.setOnClickListener { view1 ->
            onAvatarClicked(this, user, view1)
        }

        return view
    }
}
