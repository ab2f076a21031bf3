/*
 * Robolectric tests that drive Repository against a live Parse server. Each test has a founder
 * create a group through createGroupChat and then signs up a member, for whom a Repository is
 * built with an in-memory moderators repository. The first test checks that the member can join,
 * can rate a round once and is refused a second rating for the same round, but may rate the next
 * round. The second checks that fetchLastBan has no reason until the founder bans the member
 * through BanUser, and then reports that reason with an end time still ahead.
 */
package chat.anti.conversation.domain

import chat.anti.MainApplication
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.repositories.DialogueModeratorsInMemoryRepository
import com.parse.ParseCloud
import com.parse.ParseConfigTestAccess
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The chat screen's server calls (joining a group, chat-rating rounds, the latest ban) through the
 * Parse stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class RepositoryTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own base-36 suffix and its
     * own user names on the shared server.
     */
    private val tag = java.lang.Long.toString(System.nanoTime(), 36)

    @After
    fun tearDown() {
        ParseUser.logOut()
        ParseConfigTestAccess.destroy()
    }

    private fun signUp(name: String): String {
        // Any session left from an earlier sign-up is ended first, so the new user becomes the
        // current one.
        ParseUser.logOut()
        val user = ParseUser()
        user.username = name
        user.setPassword("secret")
        user.signUp()
        return user.objectId
    }

    /** A group founded by a new user, who stays logged in. */
    private fun newGroup(): String {
        signUp("repf$tag")
        return ParseCloud.callFunction<ParseObject>("createGroupChat", hashMapOf("name" to "group $tag")).objectId
    }

    private fun repositoryOf(userId: String) =
        Repository(RuntimeEnvironment.getApplication(), userId, DialogueModeratorsInMemoryRepository())

    @Test
    fun joinedMemberRatesTheGroupOncePerRound() = runBlocking {
        val group = newGroup()
        // signUp leaves the member logged in, so the repository's calls run with the member's
        // session and not the founder's.
        val repository = repositoryOf(signUp("repm$tag"))

        assertTrue(repository.joinGroup(group).isSuccess)
        val round1 = ChatTrackingState(chattingTime = 120L, roundCount = 1, rating = 4)
        assertTrue(repository.canRate(round1, group))
        assertTrue(repository.saveRating(round1, group).isSuccess)

        // Once a rating for round 1 is saved, the same round can no longer be rated.
        assertFalse(repository.canRate(round1, group))
        // A later round, here round 2 with 700 seconds of chat, can be rated again.
        assertTrue(repository.canRate(round1.copy(chattingTime = 700L, roundCount = 2), group))
    }

    @Test
    fun lastBanIsTheUsersLatestBan() = runBlocking {
        val group = newGroup()
        val member = signUp("repb$tag")
        val repository = repositoryOf(member)
        // Before any ban, fetchLastBan still returns an object, only with a null reason.
        assertNull(repository.fetchLastBan()!!.reason)

        // The ban is made with the founder's session; the member then logs back in so fetchLastBan
        // runs as the banned user.
        ParseUser.logIn("repf$tag", "secret")
        ParseCloud.callFunction<Any>("BanUser", hashMapOf("dialogueId" to group, "blockedId" to member, "reason" to "spam"))
        ParseUser.logIn("repb$tag", "secret")

        val ban = repository.fetchLastBan()!!
        assertEquals("spam", ban.reason)
        assertTrue(ban.endsAt!!.time > System.currentTimeMillis())
    }
}
