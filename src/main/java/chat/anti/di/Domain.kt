/*
 * Exposes the dialogue repository and the dialogue moderators repository to anyone holding a
 * Domain.
 */
package chat.anti.di

import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.repositories.DialogueModeratorsRepository

interface Domain {
    fun getDialogueRepository(): DialogueRepository
    fun getDialogueModeratorsRepository(): DialogueModeratorsRepository
}
