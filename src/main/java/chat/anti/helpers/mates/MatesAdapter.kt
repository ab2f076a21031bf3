/*
 * Shows mate profiles in a RecyclerView with search filtering and accept/reject buttons for
 * pending requests. setMates replaces both the full list and the visible list, and sets the public
 * state that decides whether rows show actions. filterMates rebuilds the visible list from the
 * full one. Accept and reject go through MatesInteractor, which calls updateListCallback after the
 * action and a list refresh succeed, so the owner can reload through setMates. Tapping a card
 * opens the profile screen for that mate.
 */
package chat.anti.helpers.mates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import chat.anti.R
import chat.anti.activities.ProfileView
import chat.anti.helpers.buildAvatarBitmap

import java.util.Locale

class MatesAdapter(
        private val activity: Activity,
        private val updateListCallback: () -> Unit
) : RecyclerView.Adapter<MatesAdapter.MatesVH>() {
    /**
     * Visible rows, indexed by adapter position; always a subset of allMates in the same order.
     */
    private val mates = ArrayList<ProfileBasic>()
    /**
     * Unfiltered source list; only setMates changes it, so filtering can always be undone.
     */
    private val allMates = ArrayList<ProfileBasic>()
    /**
     * Applies to every row at once rather than per mate.
     */
    private var publicState = MatePublicState.NONE

    override fun onBindViewHolder(holder: MatesVH, position: Int) {
        holder.bind(mates[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatesVH {
        return MatesVH(LayoutInflater.from(parent.context).inflate(R.layout.item_mate, parent, false))
    }

    fun filterMates(searchString: String) {

        // Queries shorter than three characters restore the full list: "an" shows everyone, while
        // "Ann" keeps only names containing "ann" in any case.
        if (searchString.length < 3) {
            this.mates.clear()
            this.mates.addAll(this.allMates)

        } else {
            val filtered = this.allMates.filter {
                it.name.lowercase(Locale.getDefault()).contains(searchString.lowercase(Locale.getDefault()))
            }
            this.mates.clear()
            this.mates.addAll(filtered)
        }
        // The whole list is rebound because rows may be both removed and reordered.
        this.notifyDataSetChanged()
    }

    fun setMates(list: List<ProfileBasic>?, publicState: MatePublicState) {
        // A null list leaves the current rows and public state unchanged, and no refresh is
        // triggered.
        if (list == null)
            return
        this.mates.clear()
        this.mates.addAll(list)
        this.allMates.clear()
        this.allMates.addAll(list)
        this.publicState = publicState
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mates.size

    inner class MatesVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.name)
        private val infoView: TextView = itemView.findViewById(R.id.info)
        private val avatarView: ImageView = itemView.findViewById(R.id.avatar)
        private val actionsLayout: LinearLayout = itemView.findViewById(R.id.actionsLayout)
        private val cardLayout: RelativeLayout = itemView.findViewById(R.id.card)

        @ColorInt
        private fun getLevelColor(context: Context, level: Int): Int {
            return when {
                level >= 10_000 -> ContextCompat.getColor(context, R.color.fire)
                level in 1001..9999 -> ContextCompat.getColor(context, R.color.primaryDarkColor)
                level in 101..1000 -> ContextCompat.getColor(context, R.color.pink)
                else -> ContextCompat.getColor(context, R.color.success)
            }
        }

        fun bind(mate: ProfileBasic) {
            // Any gender value other than exactly "MALE" gets the second emoji.
            val genderEmoji = if (mate.gender == "MALE") "\ud83d\udeb9" else "\ud83d\udc69"
            val infoText = "\u20ad${mate.karma} /$genderEmoji/ ${mate.subtitle}"
            val avatar = buildAvatarBitmap(
                    mate.avatar.id,
                    mate.avatar.accessories,
                    itemView.context,
                    scale = 0.3f
            )

            infoView.setTextColor(getLevelColor(itemView.context, mate.karma))

            nameView.text = mate.name
            infoView.text = infoText
            avatarView.setImageBitmap(avatar)

            // Listeners are set on every bind because a recycled holder would otherwise keep a
            // previous mate's userId.
            if (publicState == MatePublicState.AWAITING) {
                val acceptBtn = itemView.findViewById<ImageButton>(R.id.acceptBtn)
                val rejectBtn = itemView.findViewById<ImageButton>(R.id.rejectBtn)

                acceptBtn.setOnClickListener { acceptMate(mate.userId) }
                rejectBtn.setOnClickListener { rejectMate(mate.userId) }

                actionsLayout.visibility = View.VISIBLE
            } else {
                actionsLayout.visibility = View.GONE
            }

            // Rebound each time for the same reason, so the intent carries the mate shown in this
            // row.
            cardLayout.setOnClickListener {
                val intent = Intent(activity, ProfileView::class.java)
                intent.putExtra("userId", mate.userId)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * updateListCallback runs only after the server action and the following list fetch both
     * succeed.
     */
    private fun rejectMate(userId: String) = MatesInteractor.rejectMate(userId, updateListCallback)
    private fun acceptMate(userId: String) = MatesInteractor.acceptMate(userId, updateListCallback)

}
