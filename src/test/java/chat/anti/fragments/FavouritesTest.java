package chat.anti.fragments;

import static chat.anti.fragments.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.TestSteps;
import chat.anti.activities.MainSliderActivity;
import chat.anti.objects.SDialogue;

/** Favourites from the chat list's long-press menu: the Favorites tab and the server's backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FavouritesTest {

    private String tag;
    private String groupId;

    @After
    public void tearDown() {
        TestSteps.tearDown();
    }

    /** The favourites the server keeps for the current user; null before any backup. */
    private static List<?> serverFavourites() {
        try {
            ParseObject more = ParseUser.getCurrentUser().fetch().getParseObject("more");
            return more == null ? null : more.fetch().getList("favorites");
        } catch (Exception e) {
            return null;
        }
    }

    /** The user's group is made a favourite from its long-press menu. */
    private MainSliderActivity openWithFavouriteGroup() throws Exception {
        tag = tag();
        signUp("fava" + tag);
        groupId = group("Fave " + tag, false);
        MainSliderActivity activity = open().get();
        assertNotNull(waitFor(() -> position(list(activity), "Fave " + tag) >= 0));
        longPressItem(activity, "Fave " + tag, 5);
        assertNotNull(waitFor(() -> {
            SDialogue row = row(list(activity), "Fave " + tag);
            return row != null && row.getFavorite() == 1;
        }));
        return activity;
    }

    @Test
    public void aFavouriteIsBackedUpAndTheFavoritesTabListsIt() throws Exception {
        MainSliderActivity activity = openWithFavouriteGroup();

        assertNotNull(waitFor(() -> Collections.singletonList(groupId).equals(serverFavourites())));
        View favesTab = activity.findViewById(R.id.favesTab);
        assertEquals(View.VISIBLE, favesTab.getVisibility());
        favesTab.performClick();
        assertNotNull(waitFor(() -> rows(list(activity)).size() == 1 && position(list(activity), "Fave " + tag) == 0));
    }

    @Test
    public void removingTheLastFavouriteEmptiesTheServersList() throws Exception {
        MainSliderActivity activity = openWithFavouriteGroup();
        assertNotNull(waitFor(() -> Collections.singletonList(groupId).equals(serverFavourites())));

        longPressItem(activity, "Fave " + tag, 5);

        assertNotNull(waitFor(() -> Collections.emptyList().equals(serverFavourites())));
    }
}
