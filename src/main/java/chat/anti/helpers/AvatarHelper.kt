/*
 * Fills one avatar tile, made of an image, a price label and a sticker-count label, from an
 * Avatar. bind hides all three views for an empty avatar. Otherwise it loads the image, routes
 * clicks to the tile callback, and tints the image and sticker-count backgrounds with the avatar's
 * own colour or the given fallback. It then sets the price and sticker texts. The two setup stages
 * sit in separate try blocks, so a failure in one leaves the other's views as already set.
 */
package chat.anti.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import chat.anti.MainApplication
import chat.anti.R
import chat.anti.helpers.assets.AvatarImageItem
import chat.anti.newiap.Avatar
import chat.anti.views.TileAvatarAdapter

class AvatarHelper(
    private val context: Context,
    private val imageView: ImageView,
    private val priceTextView: TextView,
    private val stickerCountTextView: TextView
) {

    /**
     * Resolved once at construction and reused for each bind.
     */
    private val stickersStr = context.getString(R.string.stickers)

    private fun handleClick(onClick: TileAvatarAdapter.OnTileClick, avatar: Avatar, view: View) {
        onClick.onClick(avatar)
    }

    fun bind(
        avatar: Avatar,
        backgroundColor: String,
        counter: Int,
        onAvatarClick: TileAvatarAdapter.OnTileClick
    ) {
        // INVISIBLE keeps the tile's layout space, unlike the GONE used for blank labels further
        // down.
        if (avatar.isEmpty()) {
            imageView.setVisibility(View.INVISIBLE)
            priceTextView.setVisibility(View.INVISIBLE)
            stickerCountTextView.setVisibility(View.INVISIBLE)
        } else {
            imageView.setVisibility(View.VISIBLE)
            priceTextView.setVisibility(View.VISIBLE)
            stickerCountTextView.setVisibility(View.VISIBLE)

            // parseColor throws on a malformed colour string. The catch then skips only the tint
            // and colour setup; the price and sticker setup below still runs.
            try {
                MainApplication.imageLoader.load(AvatarImageItem(avatar.idx), imageView)
                imageView.setOnClickListener { view ->
                    handleClick(onAvatarClick, avatar, view)
                }

                with(avatar.color ?: backgroundColor) {
                    val tintColor = PorterDuffColorFilter(
                        Color.parseColor(this), PorterDuff.Mode.DST_ATOP
                    )
                    // Alpha runs from 0 to 255, so 50 leaves the tinted background about one fifth
                    // opaque.
                    imageView.getBackground().setAlpha(50)
                    imageView.getBackground().setColorFilter(tintColor)

                    stickerCountTextView.setBackgroundColor(Color.parseColor(this))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            try {
                val karmaLabel = context.getString(R.string.karma)
                // The checks run in order. A free avatar shows 0 even if purchased, and a
                // purchased one shows counter rather than its price. Only after those does a
                // missing price blank the label. For example, an unpurchased avatar with
                // priceKarma 1500 shows formatNumber(1500) plus the karma label.
                val displayPrice = when {
                    avatar.isFree() -> "0$karmaLabel"
                    avatar.isPurchased() -> "$counter$karmaLabel"
                    avatar.priceIsAbsent() -> ""
                    else -> formatNumber(avatar.priceKarma) + karmaLabel
                }

                if (displayPrice.isBlank()) {
                    priceTextView.setVisibility(View.GONE)
                } else {
                    priceTextView.setVisibility(View.VISIBLE)
                    priceTextView.text = displayPrice
                }

                if (avatar.stickersCount > 0) {
                    val filter = PorterDuffColorFilter(
                        Color.parseColor("#80000000"), PorterDuff.Mode.DARKEN
                    )

                    stickerCountTextView.setVisibility(View.VISIBLE)
                    stickerCountTextView.text = "${avatar.stickersCount} $stickersStr"
                    stickerCountTextView.getBackground().setColorFilter(filter)
                } else {
                    stickerCountTextView.setVisibility(View.GONE)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

}
