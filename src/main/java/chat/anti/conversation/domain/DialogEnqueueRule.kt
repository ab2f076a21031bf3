/*
 * Rules that decide whether a dialog may be enqueued, given a nullable DialogType argument.
 * NoActiveDialog allows only a null argument, Debounce allows calls spaced far enough apart, and
 * createDialogEnqueueRule adds an extra boolean check to any rule.
 */
package chat.anti.conversation.domain

import chat.anti.conversation.model.DialogType
import kotlin.time.Duration

interface DialogEnqueueRule {

    fun isAllowed(candidate: DialogType?): Boolean

    object NoActiveDialog : DialogEnqueueRule {
        override fun isAllowed(candidate: DialogType?): Boolean = candidate == null
    }

    class Debounce(private val debounceDuration: Duration) : DialogEnqueueRule {
        private var lastEnqueueTime = 0L
        override fun isAllowed(candidate: DialogType?): Boolean {
            val now = System.currentTimeMillis()
            val result = isDebounceElapsed(now)
            // The timestamp moves on every call, allowed or refused, so after the first call a
            // stream of calls 300 ms apart against a 500 ms duration keeps being refused.
            lastEnqueueTime = now
            return result
        }

        private fun isDebounceElapsed(nowMillis: Long): Boolean {
            return (nowMillis - lastEnqueueTime) >= debounceDuration.inWholeMilliseconds
        }
    }

    companion object {
        val noActiveDialog = NoActiveDialog
    }
}

/**
 * A rule that allows what base allows, and only while condition holds (e.g. while the user is not
 * typing).
 */
fun createDialogEnqueueRule(base: DialogEnqueueRule, condition: () -> Boolean): DialogEnqueueRule =
    object : DialogEnqueueRule {
        // && short-circuits, so condition is skipped when base refuses; base always runs first, so
        // a Debounce base records its timestamp even when condition then returns false.
        override fun isAllowed(candidate: DialogType?): Boolean = base.isAllowed(candidate) && condition()
    }
