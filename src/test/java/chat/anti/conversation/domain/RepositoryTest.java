package chat.anti.conversation.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseCloud;
import com.parse.ParseConfigTestAccess;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import chat.anti.MainApplication;
import chat.anti.conversation.model.ChatTrackingState;
import chat.anti.objects.LastBanInfo;
import chat.anti.repositories.DialogueModeratorsInMemoryRepository;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The chat screen's server calls (join a group, chat-rating rounds, the latest ban) through the
 * Parse stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RepositoryTest {

    private final String tag = Long.toString(System.nanoTime(), 36);

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseConfigTestAccess.destroy();
    }

    private static String signUp(String name) throws Exception {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret");
        user.signUp();
        return user.getObjectId();
    }

    private static Object call(String function, Map<String, Object> params) throws Exception {
        return ParseCloud.callFunction(function, params);
    }

    /** A group founded by a new user; the founder stays logged in. */
    private String newGroup() throws Exception {
        signUp("repf" + tag);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "group " + tag);
        return ((ParseObject) call("createGroupChat", params)).getObjectId();
    }

    private Repository repositoryOf(String userId) {
        return new Repository(RuntimeEnvironment.getApplication(), userId, new DialogueModeratorsInMemoryRepository());
    }

    @Test
    public void joinedMemberRatesTheGroupOncePerRound() throws Exception {
        String group = newGroup();
        Repository repository = repositoryOf(signUp("repm" + tag));

        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> repository.fetchUserState(group, c));
        ChatTrackingState round1 = new ChatTrackingState(120L, 1, false, false, false, 4);
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> repository.updateTrackingState(round1, group, c)));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> repository.saveTrackingState(round1, group, c));

        assertFalse(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> repository.updateTrackingState(round1, group, c)));
        ChatTrackingState round2 = new ChatTrackingState(700L, 2, false, false, false, 0);
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> repository.updateTrackingState(round2, group, c)));
    }

    @Test
    public void lastBanIsTheUsersLatestBan() throws Exception {
        String group = newGroup();
        String member = signUp("repb" + tag);
        Repository repository = repositoryOf(member);
        assertNull(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> repository.fetchDialogues(c))
                .getReason());

        ParseUser.logIn("repf" + tag, "secret");
        Map<String, Object> ban = new HashMap<>();
        ban.put("dialogueId", group);
        ban.put("blockedId", member);
        ban.put("reason", "spam");
        call("BanUser", ban);
        ParseUser.logIn("repb" + tag, "secret");

        LastBanInfo info = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> repository.fetchDialogues(c));
        assertEquals("spam", info.getReason());
        assertTrue(info.getEndsAt().getTime() > System.currentTimeMillis());
    }
}
