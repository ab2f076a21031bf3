/*
 * Checks ShellShowAppRateInChatUseCase.shouldShowAppRate for one dialogue in which both users have
 * written. With a ban that is still running it answers false, with no ban it answers true, and
 * asked again with the very same arguments it answers false. The second and third calls get
 * identical arguments, so their different answers can only come from state kept between calls,
 * which is why the calls must run in this order.
 */
package chat.anti.usecases.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseConfigTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import chat.anti.MainApplication;
import chat.anti.objects.LastBanInfo;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.wrappers.ParseUserWrapper;
import chat.anti.repositories.PrefsRepository;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ShellShowAppRateInChatUseCaseTest {

    @After
    public void tearDown() {
        // Drops the Parse SDK's static state so the next test's Robolectric application gets a
        // fresh SDK.
        ParseConfigTestAccess.destroy();
    }

    @Test
    public void roundPromptIsShownOnceAndNeverDuringABan() {
        ParseUser parseUser = new ParseUser();
        parseUser.setObjectId("me");
        ParseUserWrapper me = new ParseUserWrapper(parseUser);
        SDialogue dialogue = new SDialogue("d1", "me", "other", "hi", "chat", false, true, new Date(), "me", new Date(), 2L, 0);
        // One message in each direction, so both "me" and "other" have written in dialogue d1.
        List<Message> messages = Arrays.asList(
                new Message("other", "me", "hi", "d1", new Date(), null, "m1"),
                new Message("me", "other", "hello", "d1", new Date(), null, "m2"));
        // The ban ends 3600000 ms (one hour) after now, so it is still running when the use case
        // checks it.
        LastBanInfo runningBan = new LastBanInfo("spam", new Date(System.currentTimeMillis() + 3600_000L));
        // A null reason and a null end date give the case of no ban at all.
        LastBanInfo neverBanned = new LastBanInfo(null, null);

        // Asked first, before the prompt has ever been offered, so this false can only come from
        // the running ban and not from the once-only rule.
        assertFalse(ShellShowAppRateInChatUseCase.shouldShowAppRate(PrefsRepository.getInstance(), dialogue,
                runningBan, me, messages, true, false, true));
        assertTrue(ShellShowAppRateInChatUseCase.shouldShowAppRate(PrefsRepository.getInstance(), dialogue,
                neverBanned, me, messages, true, false, true));
        assertFalse(ShellShowAppRateInChatUseCase.shouldShowAppRate(PrefsRepository.getInstance(), dialogue,
                neverBanned, me, messages, true, false, true));
    }
}
