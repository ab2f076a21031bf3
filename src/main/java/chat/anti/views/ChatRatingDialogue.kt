/*
 * Bottom-sheet dialog that asks the user to rate a chat with one of four emoji, mapped to ratings
 * 2 through 5. The chat name goes into a string template chosen by isRoundDialogue. Tapping an
 * emoji reports its rating to the listener and closes the sheet, while the later button closes it
 * without reporting.
 */
package chat.anti.views

import android.content.Context
import android.view.View
import android.widget.TextView

import chat.anti.R

import com.google.android.material.bottomsheet.BottomSheetDialog

class ChatRatingDialogue(
        context: Context,
        chatName: String?,
        isRoundDialogue: Boolean,
        private val listener: OnRatingSelectedListener
) : BottomSheetDialog(context, R.style.Base_Theme_AppCompat) {

    /**
     * No entry maps to rating 1. Each entry ties a view id to the character shown and the rating
     * sent.
     */
    private val emojis = arrayOf(
            Emoji(R.id.sad_emoji, "😞", 2),
            Emoji(R.id.normal_emoji, "😐", 3),
            Emoji(R.id.happy_emoji, "🙂", 4),
            Emoji(R.id.heart_emoji, "😍", 5)
    )

    init {
        setContentView(R.layout.layout_bottom_sheet_chat_rating)
        // Back presses and outside taps do not close the sheet; only later or an emoji does.
        setCancelable(false)

        findViewById<TextView>(R.id.chat_name)?.let {
            setChatName(it, chatName, isRoundDialogue)
        }

        findViewById<TextView>(R.id.later)?.setOnClickListener {
            onDismissClicked(it)
        }

        emojis.forEach { bindEmoji(it) }
    }

    private data class Emoji(val viewId: Int, val character: String, val rating: Int)

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    /**
     * If the view is missing from the layout, the safe call skips the binding.
     */
    private fun bindEmoji(emoji: Emoji) = findViewById<TextView>(emoji.viewId)?.apply {
        text = emoji.character
        setOnClickListener { onEmojiClicked(emoji, it) }
    }

    private fun onEmojiClicked(emoji: Emoji, view: View) {
        listener.onRatingSelected(emoji.rating)
        dismiss()
    }

    interface OnRatingSelectedListener {
        fun onRatingSelected(rating: Int)
    }

    private fun setChatName(view: TextView, chatName: String?, isRoundDialogue: Boolean) {
        val template = if (isRoundDialogue) {
            R.string.how_was_chat_will
        } else {
            R.string.how_was_bro
        }
        // A null chatName just removes the placeholder and keeps the rest of the template.
        view.text = view.context.getString(template).replace("[[[ChatName]]]", chatName ?: "")
    }

}
