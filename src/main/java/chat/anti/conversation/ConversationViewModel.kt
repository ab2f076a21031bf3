/*
 * Backs one conversation screen: it loads the dialogue during construction, keeps the screen's
 * messages, input text and accepted state, and turns time spent chatting into rating prompts. Once
 * markChattingStarted has been called and the dialogue counts as accepted, a collector of
 * chattingTimeTrackingFlow gets one tick per second. Each tick adds a second to a per-dialogue
 * ChatTrackingState and, when a check-in round is reached, may enqueue a chat-rating dialog.
 * App-rate prompts are considered after message updates, rating choices and explicit triggers. All
 * dialogs pass through one DialogsPipelineDelegate, and tracking state is stored in preferences
 * keyed by dialogue id, where "freshDialogue" marks a dialogue that has no id yet.
 */
package chat.anti.conversation

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import chat.anti.MainApplication
import chat.anti.RemoteConfigManager
import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.conversation.delegates.DialogsPipelineDelegate
import chat.anti.conversation.domain.DialogEnqueueRule
import chat.anti.conversation.domain.IRepository
import chat.anti.conversation.domain.Repository
import chat.anti.conversation.domain.createDialogEnqueueRule
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.conversation.model.DialogType
import chat.anti.helpers.Utils
import chat.anti.objects.AppRateConfig
import chat.anti.objects.DialogueSubType
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import chat.anti.objects.wrappers.Expiring
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.rate.IRatePrefsManager
import chat.anti.usecases.getconfig.GetParseConfigUseCase
import chat.anti.usecases.getconfig.IGetParseConfigUseCase
import chat.anti.usecases.getuser.GetCurrentUserUseCase
import chat.anti.usecases.getuser.IGetCurrentUserUseCase
import chat.anti.usecases.rate.ShellShowAppRateInChatUseCase
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConversationViewModel(
    private var dialogueId: String?,
    guestId: String?,
    founderId: String?,
    username: String?,
    fromContact: Boolean,
    private val onSessionTokenExpired: () -> Unit,
    private val repository: IRepository,
    private val getUserUseCase: IGetCurrentUserUseCase,
    private val getParseConfigUseCase: IGetParseConfigUseCase,
    private val prefsRepository: IRatePrefsManager,
    private val dialogueRepository: DialogueRepository
) : ViewModel() {

    /**
     * Channel() is a rendezvous channel, so a launched send stays suspended until something
     * collecting errorFlow receives the error.
     */
    private val errorChannel = Channel<Throwable>()
    val errorFlow = errorChannel.receiveAsFlow()

    /**
     * Lazy, so the repository is read on first access only; it is empty when inflation is not
     * enabled in remote config or when there is no dialogue id.
     */
    val initialMessages by lazy {
        loadMessages()
    }

    /**
     * The remote config list wins; the Parse config is used only when remote config, its
     * appRateConfig or its checkinRounds is null. Entries are minute thresholds per round, and the
     * list is fixed after first access.
     */
    private val checkinRounds by lazy {
        RemoteConfigManager.getInstance()?.appRateConfig?.checkinRounds?.let { list ->
            list.toList()
        } ?: getParseConfigUseCase().checkinRounds
    }

    /**
     * Runs during construction; on failure the exception goes to errorChannel and an empty
     * dialogue is used so the remaining initializers still run.
     */
    private var dialogue: SDialogue =
        repository.loadDialogue(dialogueId, guestId, founderId, username, fromContact)
            .let { result ->
                if (result.isSuccess) result.getOrNull()!!
                else closeConversationWithCriticalError(result.exceptionOrNull()!!)
            }

    /**
     * Restored from preferences only when an id was passed to the constructor; otherwise it starts
     * from a default state.
     */
    private val trackingState =
        MutableStateFlow(
            dialogueId?.let {
                prefsRepository.loadChatTrackingState(it)
            } ?: ChatTrackingState()
        )

    /**
     * Cold flow: it reads dialogueId at each emission, so after setDialogueId the saves go under
     * the new id, and nothing is saved while the id is blank or "freshDialogue".
     */
    private val ratingAutoSaveFlow =
        trackingState
            .onEach {
                if (hasDialogueId()) prefsRepository.saveChatTrackingState(dialogueId!!, it)
            }

    /**
     * Launched from chattingTimeTrackingFlow's onStart and checked for isActive there, so
     * collecting the flow again does not start a second saver.
     */
    private var ratingAutoSaveJob: Job? = null

    private val messages = MutableStateFlow(emptyList<Message>())

    private val inputText = MutableStateFlow("")

    /**
     * Set only by markChattingStarted; nothing here sets it back to false.
     */
    private val isChatting = MutableStateFlow(false)

    /**
     * Lazy so the dialogue is read on first use; setDialogue keeps it in step with later changes.
     */
    private val isAcceptedState by lazy {
        MutableStateFlow(
            computeAccepted(dialogue)
        )
    }

    // Counts chatting time once messages are inflated and the dialog is accepted
    val chattingTimeTrackingFlow =
        combine(
            isChatting,
            isAcceptedState
        ) { chatting, accepted ->
            Log.d(
                TAG,
                "Messages are${if (chatting) "" else " not"} inflated and dialog is${if (accepted) "" else " not"} accepted"
            )
            // dropWhile skips the leading false values only, so counting waits for the first true;
            // later false values still pass and make transformLatest cancel the running loop.
            chatting && accepted
        }
            .dropWhile { !it }
            .onStart { if (ratingAutoSaveJob?.isActive != true) ratingAutoSaveJob = ratingAutoSaveFlow.launchIn(viewModelScope) }
            .transformLatest { counting ->
                // One tick a second while chatting in an accepted dialog; a change restarts it.
                while (counting) {
                    // The delay comes first, so a second is counted only after it has fully
                    // passed; a change in the combined value cancels a partial second.
                    delay(1.seconds)
                    accumulateChattingTime(1.seconds)
                    // Runs after accumulation so roundStarted reflects the current tick.
                    maybeRunChatRate()
                    emit(Unit)
                }
            }
            .onEach {
                // Runs once per tick, after the rating check of that tick.
                dialogsPipeline.processPending()

                Log.d(TAG, "Time tracking is running")
            }

    /**
     * Enqueuing combines the noActiveDialog rule with a blank-input check, so a prompt is not
     * queued while the user is typing.
     */
    private val dialogEnqueueRule =
        createDialogEnqueueRule(DialogEnqueueRule.noActiveDialog) {
            isInputBlank()
        }

    private val dialogsPipeline = DialogsPipelineDelegate(dialogEnqueueRule)
    val dialogsToShow = dialogsPipeline.dialogsFlow()

    /**
     * Returns a placeholder so the property initializer can complete; the error is delivered
     * asynchronously through errorChannel.
     */
    private fun closeConversationWithCriticalError(throwable: Throwable): SDialogue {
        viewModelScope.launch {
            errorChannel.send(throwable)
        }

        return SDialogue.createEmpty()
    }

    private fun getAppRateConfig(): AppRateConfig? = RemoteConfigManager.getInstance()?.appRateConfig

    /**
     * Builds a new Expiring wrapper on every call, passing the session-expired callback; callers
     * treat a null result as no user.
     */
    private fun currentUser(): ParseUserWrapper? = Expiring(getUserUseCase::invoke, onSessionTokenExpired).get()

    private fun loadMessages(): List<Message> {
        val inflateMessages =
            RemoteConfigManager
                .getInstance()
                ?.isMessagesInflationEnabled == true

        // An empty list also results when dialogueId is null, without touching the repository.
        return if (!inflateMessages) emptyList()
        else repository.getRecentMessages(dialogueId ?: return emptyList())
    }

    /**
     * An accepted private dialogue counts as accepted, as does any joined
     * dialogue.
     */
    private fun computeAccepted(d: SDialogue) =
        d.subType == DialogueSubType.PRIVATE_ACCEPTED ||
                d.isJoined

    /**
     * Needs more than one message and at least one with a sender other than the current user;
     * messages with a null sender never count. Example: [me, me] gives false, [me, other] gives
     * true, and [other] alone gives false.
     */
    private fun isDialogueAlive(messages: List<Message>): Boolean {
        val result = messages.any { it.senderId != null && it.senderId != (currentUser()?.getId()) } &&
                messages.size > 1
        Log.d(
            TAG,
            "checked up that dialog is ${if (result) "" else "not "}alive"
        )

        return result
    }

    /**
     * The "freshDialogue" marker is excluded so no tracking state or rating is saved or sent under
     * it.
     */
    private fun hasDialogueId() = dialogueId?.isNotBlank() == true && dialogueId != "freshDialogue"

    private fun isInputBlank() = (inputText.value.isBlank())

    fun getDialogue() = dialogue

    /**
     * Any Exception from the server check is treated as "cannot rate", as is a missing or marker
     * id.
     */
    private suspend fun canUseChatRateFeature(): Boolean {
        val result = try {
            if (hasDialogueId()) repository.canRate(
                trackingState.value,
                dialogueId!!
            ) else false
        } catch (e: Exception) {
            false
        }
        Log.d(
            TAG,
            "Server told that user can${if (result) "" else " not"} rate"
        )

        return result
    }

    /**
     * Use this rather than assigning dialogue directly, so isAcceptedState, and with it time
     * tracking, follows acceptance changes.
     */
    private fun setDialogue(d: SDialogue) {
        dialogue = d
        isAcceptedState.value = computeAccepted(d)
    }

    /**
     * False when there is no current user.
     */
    private fun shouldShowAppRateInChat(
        banInfo: LastBanInfo,
        messages: List<Message>,
        isInChat: Boolean,
        showFirst: Boolean,
        isCheckinPending: Boolean
    ): Boolean =
        currentUser()?.let { user ->
            ShellShowAppRateInChatUseCase.shouldShowAppRate(
                prefsRepository,
                dialogue,
                banInfo,
                user,
                messages,
                isCheckinPending,
                isInChat,
                showFirst
            )
        } ?: false

    /**
     * Example with checkinRounds [5, 15], roundCount 1 and chattingTime 299: newTime 300 gives
     * minutes 5 and currentRound 0, and 5 >= 5, so roundCount becomes 2, roundStarted true and
     * roundsExhausted false. On the next tick currentRound is 1 and 5 < 15, so roundStarted goes
     * back to false.
     */
    private fun accumulateChattingTime(duration: Duration) {
        val newTime = trackingState.value.chattingTime + duration.inWholeSeconds
        val minutes = newTime / 60
        val currentRound = trackingState.value.roundCount - 1

        // The range check short-circuits the index lookup; a roundCount of 0 or one past the list
        // never starts a round.
        val roundInRange = currentRound in checkinRounds.indices
        val shouldRun = roundInRange && minutes >= checkinRounds[currentRound]

        Log.d(TAG, "checkin rouds list [$checkinRounds]")

        trackingState.update {
            if (shouldRun) it.copy(
                chattingTime = newTime,
                roundCount = it.roundCount + 1,
                roundStarted = true,
                roundsExhausted = currentRound >= checkinRounds.size - 1
            )
            else
                it.copy(
                    chattingTime = newTime,
                    roundStarted = false
                )
        }
    }

    /**
     * ratePending is recorded even while the user is typing; the ChatRate dialog is only enqueued
     * when the input is blank.
     */
    private suspend fun runChatRateUseCase() {
        if (!canUseChatRateFeature()) return

        trackingState.update { it.copy(ratePending = true) }

        if (!isInputBlank()) return
        else dialogsPipeline.enqueue(DialogType.ChatRate)
    }

    /**
     * A prompt needs both a round that started on this tick and a dialogue that isDialogueAlive
     * accepts.
     */
    private suspend fun maybeRunChatRate() {
        val checkinActive = isDialogueAlive(messages.value)
        val roundTrigger = trackingState.value.roundStarted
        Log.d(
            TAG,
            "checked up that round trigger is${if (roundTrigger) "" else " not"} enabled"
        )

        if (roundTrigger && checkinActive) runChatRateUseCase()
    }

    /**
     * ratePending is cleared only when saveRating succeeds; otherwise it stays set.
     */
    private suspend fun sendChatRating() {
        if (!hasDialogueId()) return

        val isSucceed =
            repository.saveRating(trackingState.value, dialogueId!!).isSuccess

        if (isSucceed) trackingState.update { it.copy(ratePending = false) }
    }

    /**
     * The state gathered under the marker is first copied to the new id, and then the id is
     * replaced, so later auto-saves continue from it.
     */
    fun setDialogueId(id: String) {
        if (dialogueId == "freshDialogue") prefsRepository.saveChatTrackingState(id, trackingState.value)
        if (id != dialogueId) dialogueId = id
    }

    /**
     * The rating is stored locally before it is sent, so the local value remains even if sending
     * fails.
     */
    private fun updateRating(rating: Int) {
        viewModelScope.launch {
            trackingState.update {
                it.copy(rating = rating)
            }

            if (hasDialogueId()) prefsRepository.saveChatTrackingState(dialogueId!!, trackingState.value)
            sendChatRating()
        }
    }

    /**
     * A null result from fetchLastBan means no prompt.
     */
    private fun runAppRateUseCase(
        showFirst: Boolean = false,
        isInChat: Boolean = false,
        isCheckinPending: Boolean = false
    ) {
        viewModelScope.launch {
            val showAppRate =
                repository.fetchLastBan()?.let { banInfo ->
                    shouldShowAppRateInChat(
                        banInfo,
                        messages.value,
                        isInChat,
                        showFirst,
                        isCheckinPending
                    )
                } ?: false
            if (showAppRate) dialogsPipeline.enqueue(DialogType.AppRate)
        }
    }

    fun markChattingStarted() {
        isChatting.value = true
    }

    /**
     * Records the user's choice in preferences before closing the dialog.
     */
    fun dismissRatePrompt(ratedApp: Boolean) {
        if (ratedApp) prefsRepository.setAppRated(true)
        else prefsRepository.setAppRateDeclined(true)

        dialogsPipeline.dismissCurrentDialog()
    }

    fun triggerAppRate() = runAppRateUseCase(isInChat = true)

    /**
     * Closes the current dialog; when the rating equals the configured chatRatingForAppRate, an
     * app-rate check follows with isCheckinPending set.
     */
    fun onRatingSelected(rating: Int) {
        updateRating(rating)
        dialogsPipeline.dismissCurrentDialog()

        getAppRateConfig()?.chatRatingForAppRate?.let {
            if (rating == it) runAppRateUseCase(isCheckinPending = true)
        }
    }

    /**
     * Reports false without a network call when there is no id; isJoined is set only after the
     * callback has already run.
     */
    fun joinGroupChat(callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            if (dialogueId == null) {
                callback.invoke(false)
                return@launch
            }

            val result = repository.joinGroup(dialogueId!!)
            val success = result.isSuccess
            callback.invoke(success)

            if (success) {
                val joined = getDialogue()
                joined.isJoined = true
                setDialogue(joined)
            }
        }
    }

    fun triggerAppRatePrompt() = runAppRateUseCase(showFirst = true)

    fun observeDialogsToShowFlow(
        lifecycleOwner: LifecycleOwner,
        handleDialog: (DialogType?) -> Unit
    ) {
        // Collection is tied to the owner's lifecycleScope, so it ends with that owner, not with
        // the view model.
        lifecycleOwner.lifecycleScope.launch {
            dialogsToShow.collect { handleDialog(it) }
        }
    }

    /**
     * The callback receives null on failure; the local dialogue becomes accepted only when the
     * saved copy has the PRIVATE_ACCEPTED subtype.
     */
    fun acceptChat(callback: (SDialogue?) -> Unit) {
        viewModelScope.launch {
            val saved =
                repository.acceptChat(getDialogue()).getOrNull()
            callback.invoke(saved)

            if (saved?.subType == DialogueSubType.PRIVATE_ACCEPTED) setDialogue(getDialogue().also { it.subType = DialogueSubType.PRIVATE_ACCEPTED })
        }
    }

    /**
     * Runs in the background with its own dialogueId argument, which is independent of the view
     * model's id.
     */
    fun createPrivateDialogueIfNotExists(adId: String, dialogueId: String) {
        viewModelScope.launch {
            dialogueRepository.createPrivateDialogueIfNotExists(adId, dialogueId)
        }
    }

    fun sendTextMessageWithV2(
        text: String,
        dialogueId: String,
        isAdult: Boolean,
        activity: Activity
    ) {
        viewModelScope.launch {
            // Does nothing when there is no current user.
            val userId = currentUser()?.getId() ?: return@launch
            dialogueRepository.sendTextMessage(
                text,
                dialogueId,
                isAdult,
                userId,
                activity
            )
        }
    }

    /**
     * Afterwards hasDialogueId is false, so auto-save and rating sends stop until setDialogueId
     * supplies a real id.
     */
    fun resetToFreshDialogue() {
        dialogueId = "freshDialogue"
    }

    fun setInputText(newInput: String) {
        inputText.value = newInput
    }

    /**
     * Stores a copy of the list, and every update rechecks whether the app-rate prompt should be
     * shown.
     */
    fun setMessages(newMessages: List<Message>) {
        messages.value = newMessages.toList()
        runAppRateUseCase()
    }

    companion object {
        private const val TAG = "ConversationViewModel"

        /**
         * Requires a current Parse user, because the !! throws while the Repository is being
         * built.
         */
        @JvmStatic
        fun Factory(
            dialogueId: String?,
            guestId: String?,
            founderId: String?,
            username: String?,
            fromContact: Boolean,
            onSessionTokenExpired: () -> Unit
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Always builds a ConversationViewModel, whatever modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ConversationViewModel(
                        dialogueId,
                        guestId,
                        founderId,
                        username,
                        fromContact,
                        onSessionTokenExpired,
                        Repository(
                            MainApplication.getContext(),
                            Utils.getCurrentParseUser()!!.objectId,
                            MainApplication.dialogueModeratorsRepository
                        ),
                        GetCurrentUserUseCase(),
                        GetParseConfigUseCase(),
                        PrefsRepository.getInstance(),
                        MainApplication.dialoguesRepository
                    ) as T
            }

    }
}
