/*
 * Shows a list of top chats that is read from the local database and topped up from the
 * "getTopChats" cloud function. loadChatsInBackground reads and filters stored dialogues on a
 * worker thread, then scheduleChatsUpdate hands them to applyFilteredChats on the main dispatcher,
 * which filters by age, rebuilds the adapter, restores scroll and reapplies any search query.
 * fetchTopChats asks the server only for chats newer than the cached ones, saves the reply into
 * the database and then reloads from it. The fields user, chats, searchText, visible and
 * refreshing are shared between the UI thread, worker threads and callbacks. onViewCreated must
 * run first, because it sets the activity, database helper, refresh layout and list that the loads
 * depend on.
 */
package chat.anti.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.anti.R;
import chat.anti.adapters.ConversationsAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;

import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class TopChatsFragment extends ListFragment implements UserCallback {
  protected ListView listView;
  /**
   * Set by setUserVisibleHint; cloud results are saved only while this is true.
   */
  private boolean visible;
  private boolean restoreScroll;
  /**
   * Set true by a swipe refresh and reset only when the fragment becomes visible; while true,
   * database reloads leave the spinner to the cloud callback.
   */
  private boolean refreshing;
  /**
   * True between onCreateView and onDestroyView, so visibility changes can skip the view-dependent
   * work when no view exists.
   */
  private boolean viewCreated = false;
  private String searchText = null;
  private ParseUser user;
  /**
   * Last list read from the database, written on worker threads; its first entry sets the start of
   * the next cloud request window.
   */
  private List chats;
  private DBHelper dbHelper;
  private int age;
  private View rootView;
  private FragmentActivity activity;
  private SwipeRefreshLayout refreshLayout;
  private final JavaCoroutinesHelper coroutineHelper = new JavaCoroutinesHelper();
  private ConversationsAdapter adapter;

  public void applySearch(String query) {
    // The adapter filter runs only for a non-empty query. Otherwise the stored query is cleared and
    // the list reloads unfiltered.
    if (query != null && !query.isEmpty()) {
      // The query is kept so that later refreshes and reloads repeat it. Here only the current
      // adapter is filtered, without going back to the database.
      searchText = query;
      adapter.getFilter().filter(searchText);
    } else {
      searchText = null;
      loadChatsInBackground(null);
    }
  }

  public void fetchTopChats(String searchText, boolean forceUpdate) {
    // Stored on the field so that a swipe refresh, which passes the field back in, keeps the same
    // search.
    this.searchText = searchText;

    // The lite flavor stops any swipe spinner and returns before startRefreshing.
    if (Utils.getAndroidFlavor().equals("lite")) {
      stopRefreshing();
      return;
    }

    startRefreshing();
    // The database load starts before any network check, so stored rows appear while the request
    // runs; it does nothing while user is null.
    loadChatsInBackground(this.searchText);

    if (user == null) {
      stopRefreshing();
      return;
    }

    // define start date
    Date windowStart;
    // Seven days before the user's creation time: 86400000 * 7 = 604800000, which still fits in an
    // int.
    long weekAgo = user.getCreatedAt().getTime() - 86400000 * 7;
    windowStart = new Date(weekAgo);

    List cachedChats = chats;
    if (cachedChats != null && !cachedChats.isEmpty()) {
      SDialogue dialogue = (SDialogue) cachedChats.get(0);
      long firstTime = dialogue.getDate().getTime();
      // Example: a first cached dialogue dated at 12:00:00.000 gives a window starting at
      // 11:59:59.500, so a row with exactly that timestamp is fetched again.
      windowStart = new Date(firstTime - 500); // minus 500 ms
    }

    long latestRequestTs = new Date().getTime();
    // A window that starts under 60000 ms ago skips the request unless forceUpdate is set. The
    // week-old default always passes.
    long windowAge = latestRequestTs - windowStart.getTime();

    // Example: if the first cached dialogue is 30 s old, windowAge is about 30500 ms, so a
    // non-forced call stops here and clears the spinner.
    if (windowAge < 60000 && !forceUpdate) {
      // less then 60 seconds
      // don't allow requests too often
      stopRefreshing();
      return;
    }

    Map requestParams = new HashMap();
    // laterThen is sent only when the helper accepts the date; otherwise the server gets no lower
    // bound.
    if (KUtilsKt.isValidDate(windowStart)) {
      requestParams.put("laterThen", windowStart);
    }
    int versionCode = 0;

    if (this.searchText != null) {
      requestParams.put("searchText", this.searchText);
    }

    try {
      // If the package lookup fails, "appversion" is left out and the request still goes ahead.
      versionCode = this.activity.getPackageManager().getPackageInfo("chat.anti", 0).versionCode;
      requestParams.put("appversion", versionCode);
    } catch (Exception e) {
      e.printStackTrace();
    }

    requestParams.put("v", String.valueOf(Utils.getVersionCode(activity)));
    requestParams.put("androidFlavor", Utils.getAndroidFlavor());

    // Captured now so that the reload after the reply uses the query of this request, even if
    // searchText changes meanwhile.
    String requestSearch = this.searchText;
    ParseCloud.callFunctionInBackground("getTopChats", requestParams, new FunctionCallback<Object>() {
      @Override
      public void done(Object data, ParseException error) {
        if (error == null) {
          // Replies that arrive while the fragment is hidden, or that are not an ArrayList, are
          // dropped without saving.
          if (visible && data instanceof ArrayList) {
            // The database write runs on its own thread so the Parse callback thread is not held
            // up.
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  List chats = (List<ParseObject>) data;
                  // An empty reply saves nothing and triggers no reload.
                  if (chats.isEmpty()) return;

                  List filtered = new ArrayList();

                  // The config key is configFileName followed by the app version code; when it is
                  // true, only chats whose "lang" list contains "pf" are kept.
                  boolean filterCarousel = ParseConfig.getCurrentConfig().getBoolean(Utils.configFileName + String.valueOf(Utils.getVersionCode(activity)), false);
                  if (filterCarousel) {
                    for (Object o : chats) {
                      ParseObject c = (ParseObject) o;
                      List langs = c.getList("lang");
                      if (langs.contains("pf")) {
                        filtered.add(c);
                      }
                    }
                  } else {
                    filtered.addAll(chats);
                  }

                  for (Object obj : filtered) {
                    ParseObject dialogue = (ParseObject) obj;
                    // Every saved server chat is stored with both private and public set to false.
                    dialogue.put("private", false);
                    dialogue.put("public", false);
                  }

                  dbHelper.saveDialogues(filtered, user.getObjectId(), true, false);
                  loadChatsInBackground(requestSearch);

                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }).start();
          }
        } else {
          Utils.handleParseError(error, activity);
        }
        // Runs on both success and error, right after the save thread starts, so the spinner can
        // stop before the saved rows are shown.
        stopRefreshing();
      }
    });
  }

  @Override
  public void onUserLoaded(ParseUser currentUser) {
    // Only stores the user; it starts no reload.
    user = currentUser;
  }

  // context menu
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Context-item events reach every fragment, so a hidden one returns false and leaves the event
    // to the visible one.
    if (getUserVisibleHint()) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
      int gId = menuItem.getItemId();

      final SDialogue chat = (SDialogue) listView.getItemAtPosition(info.position);
      // 18 is the remove item added in onCreateContextMenu; 20 (cancel) falls through and returns
      // true, which just closes the menu.
      if (gId == 18) {
        // remove chat
        showRemoveDialog(chat);
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    menu.findItem(R.id.action_settings).setVisible(false);
    menu.findItem(R.id.action_search).setVisible(true);
    menu.findItem(R.id.action_signin).setVisible(true);
    menu.findItem(R.id.action_refresh).setVisible(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    rootView = inflater.inflate(
        R.layout.fragment_top, container, false);
    viewCreated = true;
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    viewCreated = false;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The database is read at start only when Utils.mode is 0.
    if (Utils.mode == 0) {
      loadChatsInBackground(null);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // These fields must be set before any load or refresh can work; until then, loads return early
    // and spinner calls fail inside their catch blocks.
    activity = getActivity();
    refreshLayout = rootView.findViewById(R.id.top_swipe_refresh_layout);

    dbHelper = DBHelper.getInstance(this.activity);
    user = Utils.getCurrentParseUser();

    listView = getListView();

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshing = true;
        // Uses the stored search and no force, so a swipe within 60 s of the newest cached chat
        // only reloads from the database.
        fetchTopChats(searchText, false);
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, final View v, int pos, long iD) {
        // Indexes the adapter's filtered list so that the row clicked matches the row shown while
        // a search is active.
        SDialogue dialogue = (SDialogue) adapter.getFilteredDialogues().get(pos);

        String dialogueTitle = dialogue.getTitle();
        if (user != null) {
          age = user.getInt("age");
        }

        if (age == 0) {
          // An unset age of 0 counts as 17. For example, such a user is blocked from titles with
          // "18+" but may open titles with "< 18".
          age = 17;
        }

        if ((dialogueTitle.contains("18+") && age < 18) ||
            (dialogueTitle.contains("< 18") && age >= 18)) {
          // age doesn't match / restrict access depending on target chat's age
          showAgeRestriction();
        } else {
          Utils.startConversation(dialogue, activity, true, false);
        }
      }
    });

    registerForContextMenu(listView);
    listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Uses the same filtered list as the click handler so that the menu header names the row
        // that was pressed.
        SDialogue dialogue = (SDialogue) adapter.getFilteredDialogues().get(info.position);
        menu.setHeaderIcon(R.drawable.ic_logo);
        String title = dialogue.getTitle();
        String description = dialogue.getDescription();
        boolean isPrivate = dialogue.getPrivateChat() == 1;
        String threadTitle = dialogue.getTitle();
        // user must be non-null here, since its object id is read without a check.
        title = Utils.placeholderIfEmpty(title, description, isPrivate, threadTitle, user.getObjectId());
        menu.setHeaderTitle(Utils.toSpannableWithSpace(title));
        // Both items are in group 2; their ids double as their order.
        menu.add(2, 18, 18, activity.getString(R.string.action_remove_chat));
        menu.add(2, 20, 20, activity.getString(R.string.cancel));
      }
    });

    // theme-specific list background
    String theme = PrefsRepository.getInstance().getTheme();
    if ((theme != null) && (theme.equals(activity.getString(R.string.theme_light)))) {
      listView.setBackgroundColor(getResources().getColor(R.color.background_dark));
    }

  }

  // dialogue helpers
  private void showRemoveDialog(SDialogue dialogue) {
    String dialogueName = dialogue.getTitle();
    String dialogueDescription = dialogue.getDescription();
    String threadTitle = dialogue.getTitle();
    boolean isPrivate = dialogue.getPrivateChat() == 1;

    // As in the context menu, user must already be set.
    dialogueName = Utils.placeholderIfEmpty(dialogueName, dialogueDescription, isPrivate, threadTitle, user.getObjectId());
    SpannableString ss2 = Utils.toSpannableWithSpace(dialogueName);

    final AlertDialog diaBox = new AlertDialog.Builder(this.activity).create();
    diaBox.setTitle(activity.getString(R.string.action_remove_chat));
    diaBox.setMessage(activity.getString(R.string.do_you_want) + " \"" + ss2 + "\" ?");
    diaBox.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int which) {
        try {
          dbHelper.deleteDialogue(dialogue.getDialogueId(), user.getObjectId());
          // The reload passes no query, so an active search is dropped from the list after a
          // removal.
          loadChatsInBackground(null);
        } catch (Exception e) {
          e.printStackTrace();
          Utils.showStatusMessage(activity, activity.getString(R.string.error_occurred), 2);
        }
      }
    });
    diaBox.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        diaBox.hide();
      }
    });
    diaBox.setIcon(R.drawable.ic_logo);
    diaBox.show();
  }

  private void showAgeRestriction() {
    final AlertDialog diaBox = new AlertDialog.Builder(this.activity).create();
    diaBox.setTitle(activity.getString(R.string.age_restriction_title));
    diaBox.setMessage(activity.getString(R.string.age_restriction_message));
    diaBox.setIcon(R.drawable.ic_logo);
    diaBox.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        diaBox.hide();
      }
    });
    diaBox.show();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {

    super.setUserVisibleHint(isVisibleToUser);

    // Becoming visible always starts a non-forced fetch with no search text, before the view
    // check, so the 60 s limit applies on each return to the page.
    if (isVisibleToUser) {
      visible = true;
      try {
        fetchTopChats(null, false);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (viewCreated) {
        FlurryAgent.logEvent("Top_DidAppear");
        restoreScroll = false;
        refreshing = false;
        user = Utils.getCurrentParseUser();
        // load the user when none is cached
        if (user == null) {
          // Passes this fragment as the callback, so a user loaded later arrives through
          // onUserLoaded.
          Utils.ensureLoggedIn(this);
        }
        if (user != null) {
          age = user.getInt("age");
        } else {
          // Shown whenever user is still null right after ensureLoggedIn returns.
          Utils.showStatusMessage(activity, activity.getString(R.string.error_occurred), 2);
        }
      }
    } else {
      visible = false;
    }
  }

// list view helper

  private void setupAdapter(List filteredChats) {
    // A new adapter replaces the previous one on every load, which is why the scroll position is
    // saved beforehand.
    adapter = new ConversationsAdapter(activity, filteredChats, 345);
    if (user != null) {
      adapter.setUser(user);
    }
    listView.setAdapter(adapter);
  }

  private void loadChatsInBackground(String query) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if ((user != null) && (dbHelper != null)) {
          String userId = user.getObjectId();

          // The hidden-dialogue filter below replaces this list, so chats always holds the
          // filtered result once it completes.
          chats = dbHelper.getDialogues(userId, false, true);
          KUtilsKt.logInfo("got top chats from DB: " + chats.size());

          if (userId != null) {
            chats = Utils.filterHiddenDialogues(chats, userId, activity);
            // UI work is handed off because this runs on a worker thread.
            scheduleChatsUpdate(chats, restoreScroll, query);
            // After a swipe refresh, the spinner stays until fetchTopChats clears it.
            if (!refreshing) stopRefreshing();
          }
        }
      }
    }).start();
  }

  private void stopRefreshing() {
    try {
      // Posting to the layout runs the change on the UI thread, since callers include worker
      // threads; a null layout before onViewCreated throws and is caught here.
      refreshLayout.post(new Runnable() {
        @Override public void run() {
          refreshLayout.setRefreshing(false);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // start indeterminate progress
  private void startRefreshing() {
    try {
      refreshLayout.post(new Runnable() {
        @Override public void run() {
          refreshLayout.setRefreshing(true);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // smooth list view update helper
  private Unit applyFilteredChats(List filteredChats, boolean keepOffset, String query) {
    // prepare
    int lvIndex = listView.getFirstVisiblePosition();
    // First visible row and its pixel offset are read before setAdapter resets the list, for
    // example index 5 at top -40 is put back at index 5, 40 px above the top.
    View lvTopView = listView.getChildAt(0);

    int lvTopOffset = (lvTopView == null) ? 0 : lvTopView.getTop();

    List filtered = Utils.filterByAge(filteredChats, user);
    if (user != null) {
      setupAdapter(filtered);
    } else {
      // With no user, the adapter is built later in the callback, while the restore and query
      // filter below run at once against the adapter already set.
      Utils.ensureLoggedIn(new UserCallback() {
        @Override
        public void onUserLoaded(ParseUser currentUser) {
          if (currentUser != null) {
            user = currentUser;
            setupAdapter(filtered);
          } else {
            Utils.showStatusMessage(activity, activity.getString(R.string.error_user_missing), 2);
          }
        }
      });
    }

    // restore
    if (keepOffset) {
      listView.setSelectionFromTop(lvIndex, lvTopOffset);
    }

    if (query != null) {
      adapter.getFilter().filter(query);
    }

    // Returns null as the Unit value that the coroutine helper's lambda expects.
    return null;
  }

  private void scheduleChatsUpdate(List filteredChats, boolean keepOffset, String query) {
    // Waits 100 ms, then runs on the main dispatcher, where list and adapter changes must happen.
    coroutineHelper.runOnMainDispatcherWithDelay(100, () -> {
      return applyFilteredChats(filteredChats, keepOffset, query);
    });
  }

}
