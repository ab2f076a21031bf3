/*
 * Small helpers: the avatar id on a user's latest message, Context shortcuts over ContextCompat
 * for colors and drawables, and a design-flag check passed to NewDesignTest.
 */
@file:JvmName("ExtensionsKt")

package chat.anti.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import chat.anti.helpers.abtest.NewDesignTest
import chat.anti.objects.Message

fun List<Message>.findLastMessageByUser(userId: String): Int? {
    // Searches from the end, so the newest matching message wins; the result is null when no
    // message has that senderId.
    val lastMessage = lastOrNull { message -> message.senderId == userId }
    return lastMessage?.avatar
}

fun Context.getColorCompat(@ColorRes colorRes: Int): Int {
    return ContextCompat.getColor(this, colorRes)
}

fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable? {
    return ContextCompat.getDrawable(this, drawableRes)
}

fun isNewDesignEnabled(): Boolean {
    return NewDesignTest.syncDesignSetting()
}
