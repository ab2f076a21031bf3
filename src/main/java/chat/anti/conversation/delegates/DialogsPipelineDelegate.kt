package chat.anti.conversation.delegates

import chat.anti.conversation.domain.DialogEnqueueRule
import chat.anti.conversation.model.DialogType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The chat screen's prompts, one at a time: enqueued dialogs wait until rule allows them, given
 * the dialog now shown (null when none), and are then sent to dialogsFlow; dismissing the shown
 * dialog lets the next one through. The flow is a fan-out channel, so each dialog
 * reaches one collector only, however often the screen starts collecting.
 */
class DialogsPipelineDelegate(private val rule: DialogEnqueueRule) {
    private val pending = ArrayDeque<DialogType>()
    private var current: DialogType? = null
    private val channel = Channel<DialogType?>(Channel.UNLIMITED)

    fun dialogsFlow(): Flow<DialogType?> = channel.receiveAsFlow()

    @Synchronized
    fun enqueue(dialog: DialogType) {
        if (dialog != current && !pending.contains(dialog)) pending.addLast(dialog)
        processPending()
    }

    @Synchronized
    fun processPending() {
        if (pending.isEmpty() || !rule.isAllowed(current)) return
        val next = pending.removeFirst()
        current = next
        channel.trySend(next)
    }

    @Synchronized
    fun dismissCurrentDialog() {
        if (current == null) return
        current = null
        processPending()
    }
}
