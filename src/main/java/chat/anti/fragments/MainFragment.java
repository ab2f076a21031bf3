/*
 * Shows the signed-in user's conversations as a list with four filter tabs (all, groups, privates,
 * faves), backed by the local DBHelper store and refreshed from the server. loadDialogues reads
 * and merges rows on a background thread into the shared dialogues field, then scheduleLoad
 * rebuilds the visible list on the main thread in restoreScroll through buildFilteredList,
 * sorting, filtering and a new adapter. reloadDialogues sets a flag so the finished local load
 * also starts fetchServerDialogues, whose background fetch saves rows and calls loadDialogues
 * again. The needsRefresh flag gates every load, and broadcasts, tabs, pull-to-refresh, context
 * menu actions and batch deletion all feed this one path.
 */
package chat.anti.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.ProfileView;
import chat.anti.adapters.ConversationsAdapter;
import chat.anti.conversation.delegates.ScrollObserver;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.MainActivityFragment;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.favorites.FavoritesRepository;

import com.flurry.android.FlurryAgent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Shares state across threads: background loaders write dialogues and the timing and flag fields,
 * while the main thread reads them when it rebuilds the adapter. View fields are bound in
 * onViewCreated, and viewCreated tracks whether they still belong to a live view.
 */
public class MainFragment extends ListFragment {

    private FragmentActivity activity;
    private Context appContext;
    /**
     * Copied from the slider preference each time maybeShowSlider runs; while it is false,
     * hideSlider returns at once.
     */
    boolean hasSlider;
    protected List items;

    /**
     * Latest list read by loadDialogues on a background thread, already stripped of hidden
     * dialogues; main-thread readers copy the reference into a local first so a concurrent
     * reassignment does not change the list halfway through their work.
     */
    protected List dialogues;
    private ParseUser currentUser;
    private DBHelper db;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Gate for loadDialogues: while it is false every load request is dropped. Only opening a
     * context menu clears it; resume, becoming visible, broadcasts, pull-to-refresh and menu
     * actions set it again.
     */
    public boolean needsRefresh = true;
    private int tick = 0;


    /**
     * DIAL_UPDATE runs a local load followed by a server fetch, while DIAL_POP_LOCAL reloads only
     * from the local store; both set needsRefresh first so the load is not dropped. Exceptions are
     * printed and swallowed.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                if (action != null && action.equals("chat.anti.DIAL_UPDATE")) {
                    needsRefresh = true;
                    reloadDialogues();
                } else if (action != null && action.equals("chat.anti.DIAL_POP_LOCAL")) {
                    needsRefresh = true;
                    loadDialogues();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private LinearLayout tabBar;
    private View rootView;
    private RelativeLayout slideView;
    private ImageView avatarView;
    /**
     * True from the moment maybeShowSlider starts showing the slider until hideSlider runs, so it
     * marks the slider as shown; it keeps scroll events from restarting the same show or hide
     * animation.
     */
    private boolean animating;
    private TextView allTab, groupsTab, privatesTab, favesTab;
    private int selectedColor, unselectedColor;
    /**
     * One of "all", "groups", "privates" or "faves", set by the select methods and read by
     * buildFilteredList and restoreScroll; buildFilteredList turns null or empty into "all".
     */
    private String filter;
    private int avatarId;
    private FloatingActionButton fab;

    private boolean viewCreated, darkMode;

    /**
     * Set once a server fetch has saved its rows, so the next restoreScroll stops the refresh
     * spinner; cleared when a new fetch starts.
     */
    private boolean refreshPending;

    private boolean skipLoad;
    /**
     * Set by reloadDialogues and consumed by the next finished local load, which then starts one
     * server fetch; the load that the fetch triggers finds it false, so the chain stops there.
     */
    private boolean reloadRequested;

    /**
     * True only after a pull-to-refresh, so fetchServerDialogues shows the spinner; becoming
     * visible clears it again.
     */
    private boolean forceRefresh = false;
    /**
     * Time in ms of the last merge through db.updateDialogues; loads that start within 10 s of it
     * skip both the merge and the async save.
     */
    private long lastLoadTime =  0L;

    /**
     * When useMinDate is on and minDate is set, the server fetch never asks for rows older than
     * minDate.
     */
    private boolean useMinDate;
    private Date minDate;
    private boolean selectionMode = false;
    /**
     * Progress of a batch delete: totalCount is fixed to the number of selected rows, and
     * doneCount grows once per finished row in advanceBatch.
     */
    private int doneCount = 0;
    private int totalCount = 0;
    private final JavaCoroutinesHelper coroutineHelper = new JavaCoroutinesHelper();
    private int pendingLoads = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // darkMode fixes the design for this fragment's lifetime: white tab text, the floating
        // button as selection indicator and no slider, since maybeShowSlider returns early.
        darkMode = ExtensionsKt.isNewDesignEnabled();
        if (darkMode) {
            hideSlider();
        }
        viewCreated = false;
    }


    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the sort action stays visible while this list is shown; findItem returns null when
        // the menu lacks an id, and setVisible would then throw.
        menu.findItem(R.id.action_sort).setVisible(true);
        menu.findItem(R.id.menu_demo).setVisible(false);
        menu.findItem(R.id.action_theme).setVisible(false);
        menu.findItem(R.id.action_lang).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialogues_list, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing viewCreated stops restoreScroll and setUserVisibleHint from installing adapters
        // or theming views of a destroyed view.
        viewCreated = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slider is hidden on pause so it is not left on screen when the fragment comes back.
        hideSlider();
    }

    @Override
    public void onResume() {
        // Each resume jumps the list to the top, reloads the user, avatar and theme, and registers
        // the receiver that onStop removes; setUserVisibleHint(true) then starts the reload when
        // the view exists.
        super.onResume();
        try {
            if(listView != null){
                listView.setSelection(0);
            }
            currentUser = Utils.getCurrentParseUser();
            loadAvatar();
            applyTheme();
            needsRefresh = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction("chat.anti.DIAL_UPDATE");
            filter.addAction("chat.anti.DIAL_POP_LOCAL");
            filter.addAction("chat.anti.BAN_SCREEN");
            // RECEIVER_NOT_EXPORTED lets only broadcasts sent from this app reach the receiver.
            ContextCompat.registerReceiver(requireContext(), updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            setUserVisibleHint(true);

        } catch (Exception e){
            e.printStackTrace();
        }

        final List dialogues = this.dialogues;
        if(dialogues != null && !dialogues.isEmpty()) {
            final List<String> ids = new ArrayList<>();
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                ids.add(dialogue.getDialogueId());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and printed here.
            activity.unregisterReceiver(updateReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds views and listeners; with no signed-in user it logs out instead of wiring the
        // list, otherwise it ends by theming and selecting the all tab.
        activity = getActivity();
        appContext = activity.getApplicationContext();
        db = DBHelper.getInstance(activity);
        items = new ArrayList<>();
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        avatarView = view.findViewById(R.id.avatarView);
        slideView = view.findViewById(R.id.sliderTabs);
        fab = view.findViewById(R.id.fab);
        allTab = view.findViewById(R.id.allTab);
        groupsTab = view.findViewById(R.id.groupsTab);
        privatesTab = view.findViewById(R.id.privatesTab);
        favesTab = view.findViewById(R.id.favesTab);

        // In the dark design all four tabs get white text on a light blue tint, and applyTheme
        // later picks white as the unselected color to match.
        if(darkMode){
            allTab.setTextColor(getResources().getColor(R.color.white));
            groupsTab.setTextColor(getResources().getColor(R.color.white));
            privatesTab.setTextColor(getResources().getColor(R.color.white));
            favesTab.setTextColor(getResources().getColor(R.color.white));

            allTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.soft_light_blue)));
            groupsTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.soft_light_blue)));
            privatesTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.soft_light_blue)));
            favesTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.soft_light_blue)));
        }

        tabBar = view.findViewById(R.id.alldialogues);

        this.viewCreated = true;

        fab.setOnClickListener(this::onFabClick);

        // A tab click sets the filter, clears selection and schedules a rebuild from the dialogues
        // already in memory, without reading the database again.
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectAll();
                scheduleLoad();
            }
        });
        groupsTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectGroups();
                scheduleLoad();
            }
        });
        privatesTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectPrivates();
                scheduleLoad();
            }
        });
        favesTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectFaves();
                scheduleLoad();
            }
        });

        // Long-pressing faves offers to clear all favourites; the database work runs on its own
        // thread, then the UI switches to the all tab before reloading, because the faves filter
        // would now show nothing.
        favesTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog alert = new AlertDialog.Builder(activity).create();
                alert.setTitle(getString(R.string.deleteFaves)+"?");
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(currentUser != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    db.clearFavourites(currentUser.getObjectId());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectAll();
                                            loadDialogues();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                try {
                    alert.show();
                } catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });

        // The other tabs offer to delete every dialogue of their kind, passing the tab's localized
        // label as the type that DBHelper.deleteDialoguesOfType receives.
        allTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                showDeleteDialog(activity.getString(R.string.allDialogues));
                return false;
            }
        });
        groupsTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                showDeleteDialog(activity.getString(R.string.groups));
                return false;
            }
        });
        privatesTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                showDeleteDialog(activity.getString(R.string.privates));
                return false;
            }
        });


        currentUser = Utils.getCurrentParseUser();


        // Without a current user the session is ended and the login screen replaces this activity,
        // so no list listeners are installed.
        if (currentUser == null) {
            logout();
        } else {

            // Tapping the slider opens the user's own profile, passing the avatar id that
            // loadAvatar last computed (0 if it has not finished yet).
            slideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(currentUser != null) {
                        Intent intent = new Intent(activity, ProfileView.class);
                        intent.putExtra("userId", currentUser.getObjectId());
                        intent.putExtra("avatar", avatarId);
                        startActivity(intent);
                    }
                }
            });

            loadAvatar();
            listView = getListView();

            // Pull-to-refresh sets forceRefresh so fetchServerDialogues keeps the spinner visible,
            // and goes through reloadDialogues so a server fetch follows the local load.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    forceRefresh = true;
                    needsRefresh = true;
                    reloadDialogues();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final SDialogue selected = (SDialogue) listView.getItemAtPosition(position);
                    final String chatId = selected.getDialogueId();
                    resetActionMode();

                    // Holds the activity only when it is a MainSliderActivity, so the test, saved
                    // and explore rows do nothing on other hosts.
                    final MainSliderActivity sliderActivity = (MainSliderActivity) (activity instanceof MainSliderActivity ? activity : null);

                    // In selection mode a tap toggles the row instead of opening it; only rows
                    // whose system value is 0 can be selected.
                    if (selectionMode) {
                        if(selected.getSystem() == 0) {
                            selected.setSelected(!selected.isSelected());
                            if (listView != null) {
                                final ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        // Special rows are recognised by their id: the test and saved chats by
                        // substring, the random-chat and explore rows by exact match; every other
                        // row opens as a normal dialogue.
                        if (chatId != null) {
                            if (chatId.contains(activity.getString(R.string.remoteTestChatId))) {
                                if (sliderActivity != null) {
                                    sliderActivity.openRemoteTestChat();
                                }
                            } else if (chatId.contains(activity.getString(R.string.savedChatId))) {
                                if (sliderActivity != null) {
                                    sliderActivity.openSavedChat();
                                }
                            } else if (chatId.equals(activity.getString(R.string.send_randoms))) {
                                Utils.startRandomChat(activity);
                            } else if (chatId.equals(activity.getString(R.string.explore))) {
                                if (sliderActivity != null) {
                                    sliderActivity.showFragment(MainActivityFragment.FeaturedChats);
                                }
                            } else {
                                Utils.openDialogue(selected, activity);
                            }
                        }
                    }
                }
            });

            registerForContextMenu(listView);


            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Clearing needsRefresh while the menu is open makes loads triggered
                    // meanwhile, such as broadcasts, do nothing, so the list is not rebuilt under
                    // the menu; choosing an item sets it back.
                    needsRefresh = false;
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    final SDialogue selected = (SDialogue) listView.getItemAtPosition(info.position);
                    String chatId = selected.getDialogueId();
                    if (chatId != null && (chatId.contains(activity.getString(R.string.remoteTestChatId)) ||
                            chatId.contains(activity.getString(R.string.savedChatId)))) {
                        // no context menu for the test and saved chats
                    } else {
                        menu.setHeaderIcon(R.mipmap.ic_launcher);
                        menu.setHeaderTitle(Utils.toSpannableWithSpace(Utils.placeholderIfEmpty(
                                selected.getTitle(), selected.getFounderName(), selected.getPrivateChat() == 1, selected.getTitle(), currentUser.getObjectId())));
                        // These item ids (1, 2, 4, 5, 20) are the cases onContextItemSelected
                        // switches on; group rows (privateChat 0) get delete-group and private
                        // rows (1) get delete-chat.
                        menu.add(Menu.FIRST, 1, 1, activity.getString(R.string.exit));
                        if (selected.getPrivateChat() == 0) {
                            menu.add(Menu.FIRST, 2, 2, activity.getString(R.string.deleteGroup));
                        } else if (selected.getPrivateChat() == 1) {
                            menu.add(Menu.FIRST, 4, 4, activity.getString(R.string.deleteChat));
                        }
                        int addedVal = selected.getFavorite();
                        // The label follows the current favourite state: 0 offers adding, any
                        // other value offers removal, matching the toggle in case 5.
                        String addedtoFavesLabel = (addedVal == 0) ? activity.getString(R.string.addToFaves) : activity.getString(R.string.removeFromFaves);
                        menu.add(Menu.FIRST, 5, 5, addedtoFavesLabel);
                        menu.add(Menu.FIRST, 20, 20, activity.getString(R.string.cancel));
                    }
                }
            });

            // Scrolling up may show the slider and scrolling down hides it, through the two
            // Unit-returning wrappers below.
            ScrollObserver myScroll = new ScrollObserver(this::showSliderOnScrollUp, this::hideSliderOnScroll);

            myScroll.attach(listView);
            applyTheme();
            selectAll();
        }

    }

    private void scheduleLoad(){
        // Callable from any thread: the helper runs restoreScroll on the main dispatcher after 200
        // ms, so background loads and tab taps both end in a UI rebuild there.
        coroutineHelper.runOnMainDispatcherWithDelay(200L, this::restoreScroll);
    }

    /**
     * Returns Unit so it can be passed as a Kotlin function reference, and returns null as that
     * value. It rebuilds the adapter from dialogues while keeping the scroll position, and does
     * nothing without a user or with no dialogues loaded.
     */
    private Unit restoreScroll() {
        if (currentUser == null) return null;
        final List dialogues = this.dialogues;
        if (dialogues == null || dialogues.isEmpty()) return null;

        // Saves the first visible row and its offset below the padding; for index 5 with its top
        // at 12 px and padding 4 px, firstY is 8, and setSelectionFromTop(5, 8) puts the row back
        // after the new adapter is set.
        final int index = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        int firstY = firstChild != null ? firstChild.getTop() - listView.getPaddingTop() : 0;

        List list = buildFilteredList();

        // Every tab except faves is sorted by priority; faves keep the order that
        // buildFilteredList produced.
        if(filter != null && !filter.equals("faves")){
            list = Utils.sortDialoguesByPriority(list, currentUser.getObjectId());
        }

        if(currentUser != null){
            list = Utils.filterUniquePartners(list, currentUser.getObjectId());
        }

        // Final copy of the list so the login callback can use it after list has been reassigned.
        final List snapshot = list;

        if(viewCreated) {
            if(currentUser != null){
                showAdapter(list);
            } else {
                Utils.ensureLoggedIn(new UserCallback() {
                    @Override
                    public void onUserLoaded(ParseUser user) {
                        if (user != null) {
                            currentUser = user;
                            showAdapter(snapshot);
                        }
                    }
                });
            }
        }

        listView.setSelectionFromTop(index, firstY);

        // refreshPending is set by fetchAndSaveDialogues, so this stops the spinner of a finished
        // server fetch once its rows are on screen.
        if(refreshPending) {
            stopRefreshing();
        }

        return null;
    }

    private void showAdapter(List list){
        // Duplicate ids are removed first, then filterValid drops masked rows, and a new adapter
        // is installed each time rather than the old one being updated.
        list = removeDuplicates(list);
        list = filterValid(list);

        ConversationsAdapter adapter = new ConversationsAdapter(activity, list, 346);
        if(currentUser != null){
            adapter.setUser(currentUser);
        }
        listView.setAdapter(adapter);
    }


    /**
     * type is the localized tab label; deletion runs on a new thread and the reload is posted back
     * to the UI thread, where it still needs needsRefresh to be true.
     */
    private void deleteChat(final String type){
        // Run queries in a background thread...
        (new Thread(new Runnable() {
            public void run() {
                db.deleteDialoguesOfType(type, currentUser.getObjectId());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDialogues();
                    }
                });
            }
        })).start();
    }

    /**
     * Shared by the all, groups and privates tabs; OK closes the dialog and deletes, and a failure
     * to show the dialog is printed and ignored.
     */
    private void showDeleteDialog(final String type){
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setTitle(activity.getString(R.string.delete)+"?");
        alert.setMessage(activity.getString(R.string.delete)+": "+type+"?");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                deleteChat(type);
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        try {
            alert.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless needsRefresh is set and both activity and user exist. Otherwise it shows
     * the spinner, then on a new thread adds default rows, reads the store, possibly merges and
     * saves, removes hidden rows, schedules the UI rebuild and stops the spinner; if
     * reloadDialogues requested it, a server fetch is started on the UI thread last.
     */
    private void loadDialogues(){
        if(needsRefresh && activity != null && currentUser != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRefreshing();
                }
            });
            (new Thread(new Runnable() {
                public void run() {
                    // Locking on the fragment makes concurrent loads, for example from a broadcast
                    // and a fetch, run one after another so their reads and writes of dialogues
                    // and lastLoadTime do not interleave.
                    synchronized (MainFragment.this) {
                        Utils.addDefaultDialogues(activity);

                        dialogues = db.getDialogues(currentUser.getObjectId(), false, false);

                        final long nowTime = (new Date()).getTime();
                        // Merge throttle: with lastLoadTime at 0 and a load at 4,000 ms after a
                        // previous merge at 0... more precisely, a merge at t = 0 means loads at t
                        // = 4,000 skip it and a load at t = 12,000 (12,000 > 10,000) runs it and
                        // moves lastLoadTime to 12,000.
                        if((nowTime - lastLoadTime) > 10000L) {
                            lastLoadTime = nowTime;
                            dialogues = db.updateDialogues(dialogues, currentUser.getObjectId());
                            if (currentUser != null) {
                                Utils.saveDialoguesAsync(dialogues, activity, currentUser.getObjectId());
                            }
                        }

                        if(dialogues != null && currentUser != null && activity != null) {
                            dialogues = Utils.filterHiddenDialogues(dialogues, currentUser.getObjectId(), activity);

                            // The rebuild runs 200 ms later on the main thread, while the spinner
                            // stop is posted right away, so the spinner can disappear just before
                            // the new rows appear.
                            scheduleLoad();
                            stopRefreshing();

                            // Trace of a reload: reloadDialogues sets the flag, this load clears
                            // it and calls fetchServerDialogues, whose thread saves rows and calls
                            // loadDialogues again; that second load finds the flag false and ends
                            // the chain.
                            if(reloadRequested){
                                reloadRequested = false;
                                if(activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            fetchServerDialogues();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Entry point for a full refresh (local load, then server fetch); it still does nothing while
     * needsRefresh is false.
     */
    public void reloadDialogues(){
        reloadRequested = true;
        loadDialogues();
    }

    /**
     * Pushes the mode to the current adapter so rows redraw with or without selection markers;
     * before the list exists only the field changes.
     */
    public void setSelectionMode(boolean selectionMode_){
        selectionMode = selectionMode_;
        if(listView != null) {
            ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setSelectionMode(selectionMode);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skips the fetch when the preferences do not allow one yet, and otherwise records the fetch
     * time first, so a second call soon after is held back by the same check.
     */
    private void fetchServerDialogues() {
        PrefsRepository prefs = PrefsRepository.getInstance();

        if(!prefs.isDialogueFetchAllowed()){
            return;
        }
        prefs.setLastDialogueFetchTime((new Date()).getTime());

        if(forceRefresh) {
            showRefreshing();
        }
        // Clears refreshPending so only the rows saved by this fetch can stop the spinner later.
        skipLoad = false;
        refreshPending = false;

        HashMap<String, Object> params = new HashMap<String, Object>();

        // Rereads the session user, since the fetch runs under that user's object id; without one
        // nothing is fetched.
        currentUser = Utils.getCurrentParseUser();
        if(currentUser == null){
            return;
        }


        // set date limit
        long date = (currentUser != null ? currentUser.getCreatedAt().getTime() - (7 * 24 * 60 * 60 * 1000) : (new Date()).getTime());
        // The default lower bound is one week before account creation: 7*24*60*60*1000 =
        // 604,800,000 ms, which still fits in int before it is subtracted from the long time.
        Date since = new Date(date);
        final List dialogues = this.dialogues;
        // With more than four dialogues in memory, the bound becomes the date of the first
        // dialogue in the list minus 500 ms; a first dialogue at 1,000,000 ms gives since =
        // 999,500 ms.
        if(dialogues != null && dialogues.size() > 4) {
            long lastDate = ((SDialogue) dialogues.get(0)).getDate().getTime();
            since = new Date(lastDate - 500);
        }

        // minDate raises the bound: a since earlier than minDate is replaced by it, and a later
        // since is kept.
        if(useMinDate && minDate != null && since.compareTo(minDate) < 0) {
            since = minDate;
        }

        // The bound is added to the map only if isValidDate accepts it.
        if (since != null && KUtilsKt.isValidDate(since)) {
            params.put("laterThen", since);
        }
        params.put("v", String.valueOf(Utils.getVersionCode(activity.getApplicationContext())));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        final Date finalSince = since;
        // The fetch and database save run on a new thread with the final bound, keeping network
        // and storage work off the main thread.
        new Thread(()-> fetchAndSaveDialogues(finalSince)).start();

    }

    /**
     * Public so the host can show the tab bar again; nothing happens before onViewCreated has
     * bound it.
     */
    public void showTabBar(){
        if(tabBar != null){
            tabBar.setVisibility(View.VISIBLE);
        }
    }

    private Unit showSliderOnScrollUp() {
        maybeShowSlider();
        return null;
    }

    private Unit hideSliderOnScroll() {
        hideSlider();
        return null;
    }

    /**
     * Runs only when the slider preference is on and the slider is shown; it slides the view 500
     * px down over 300 ms and keeps it there with setFillAfter until the view is hidden.
     */
    private void hideSlider() {
        if (!hasSlider || !animating) return;

        animating = false;
        Animation anim = new TranslateAnimation(0, 0, 0, 500);
        anim.setDuration(300);
        anim.setFillAfter(true);
        slideView.startAnimation(anim);

        (new Handler()).postDelayed(new Runnable() {
            @Override public void run() {
                slideView.clearAnimation();
                slideView.setVisibility(View.GONE);
            }
        }, 300);
    }
    /**
     * Public so the host can bring the slider back; in the dark design it never appears. It reads
     * the preference each time so a change takes effect on the next scroll up.
     */
    public void maybeShowSlider(){
        if(darkMode){
            return;
        }
        try {
            hasSlider = PrefsRepository.getInstance().isSliderEnabled();
            if(hasSlider && !animating) {
                animating = true;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            slideView.setVisibility(View.VISIBLE);
                            Animation anim = new TranslateAnimation(0, 0, 500, 0);
                            anim.setDuration(300);
                            anim.setFillAfter(true);
                            slideView.startAnimation(anim);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches to the all tab: sets the filter and tab colors, refreshes the selection menu if
     * needed, and clears any selection; the caller triggers the actual reload.
     */
    private void selectAll() {
        filter = "all";
        if(allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(selectedColor);
            allTab.setSelected(true);
            groupsTab.setTextColor(unselectedColor);
            groupsTab.setSelected(false);
            privatesTab.setTextColor(unselectedColor);
            privatesTab.setSelected(false);
            favesTab.setTextColor(unselectedColor);
            favesTab.setSelected(false);
        }

        if(selectionMode){
            refreshActionBar();
        }

        clearSelection();
        resetActionMode();
    }

    public void refreshActionBar() {
        if(activity instanceof MainSliderActivity) {
            ((MainSliderActivity)activity).invalidateSelectionMenu();
        }
    }

    /**
     * Toggles one row by adapter position, clears its highlight and updates the count; when the
     * last selected row is deselected the action mode is reset instead.
     */
    public void toggleSelection(int position) {
        if(listView != null){
            final ConversationsAdapter adapter = (ConversationsAdapter)listView.getAdapter();
            if(adapter != null) {
                final SDialogue dialogue = (SDialogue) listView.getAdapter().getItem(position);
                dialogue.setSelected(!dialogue.isSelected());
                dialogue.setHighlighted(false);
                adapter.notifyDataSetChanged();
                int count = getSelectedDialogues().size();
                if (count > 0) {
                    updateSelectionCount(count);
                } else {
                    resetActionMode();
                }
            }
        }
    }

    // clear all selections
    public void clearSelection(){
        // Only rows that are selected are reset, and the adapter redraws once after the loop;
        // before an adapter exists nothing happens.
        if(listView != null){
            final ConversationsAdapter adapter = (ConversationsAdapter)listView.getAdapter();
            if(adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    final SDialogue dialogue = (SDialogue) adapter.getItem(i);
                    if (dialogue != null && dialogue.isSelected()) {
                        dialogue.setSelected(false);
                        dialogue.setHighlighted(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    // exit all selections
    public void deleteSelected(){
        // Collects selected rows from every adapter position and, after confirmation, removes each
        // one; nothing is shown when the selection is empty.
        if(listView != null){
            final ConversationsAdapter adapter = (ConversationsAdapter)listView.getAdapter();
            if(adapter != null) {
                final List selected = new ArrayList<SDialogue>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    final SDialogue dialogue = (SDialogue) adapter.getItem(i);
                    if (dialogue != null && dialogue.isSelected()) {
                        selected.add(dialogue);
                    }
                }

                if(!selected.isEmpty()){
                    doneCount = 0;
                    totalCount = selected.size();

                    // The count replaces the "[[[n]]]" token in the localized text; with 3 rows
                    // selected the message ends in "3?".
                    Utils.showConfirmDialog(getString(R.string.deleteSelection), getString(R.string.thisWillDelete).replace("[[[n]]]", String.valueOf(selected.size()))+"?", true, activity, new CustomCallback(){
                        @Override
                        public void onFinished(Object result){
                            super.onFinished(result);
                            Utils.showNonCancelableProgressDialog(activity);

                            // Private rows are exited on the server but only hidden locally, local
                            // rows are deleted from the store directly, and other rows exit their
                            // group; each path calls advanceBatch once, which ends the progress
                            // dialog.
                            for(SDialogue dialogue : (List<SDialogue>) selected){
                                if(dialogue.getPrivateChat() == 1){
                                    exitPrivate(dialogue, true, new CustomCallback(){
                                        @Override public void onFinished(Object result) {
                                            advanceBatch();
                                        }
                                    });
                                } else if(dialogue.getLocal() == 1){
                                    db.deleteDialogue(dialogue.getDialogueId(), currentUser.getObjectId());
                                    advanceBatch();
                                } else {
                                    exitGroup(dialogue, new CustomCallback(){
                                        @Override public void onFinished(Object result) {
                                            advanceBatch();
                                        }
                                    });
                                }
                            }
                            // Selection mode ends as soon as all requests are started, without
                            // waiting for the server replies.
                            setSelectionMode(false);
                            refreshActionBar();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on a background thread: gets rows newer than since from the repository, saves them for
     * the user, then reloads the list and marks refreshPending so restoreScroll stops the spinner.
     */
    private void fetchAndSaveDialogues(Date since) {
        final List archive = MainApplication.Companion.getDialoguesRepository().getDialoguesSince(since);
        db.saveDialogues(archive, currentUser.getObjectId(), false, true);

        refreshPending = true;
        loadDialogues();
        stopRefreshing();
    }

    /**
     * Batch counter: with totalCount 3 the first two calls only raise doneCount to 1 and 2, and
     * the third (3 >= 3) resets the action mode, clears selection, dismisses the progress dialog
     * and reloads.
     */
    private void advanceBatch(){
        doneCount++;
        if(doneCount >= totalCount){
            resetActionMode();
            clearSelection();
            Utils.dismissProgressOnUi(activity);

            loadDialogues();
        }
    }

    /**
     * The dialogue is hidden locally once the server call returns, whether it failed or not, and
     * the callback receives an empty string.
     */
    private void exitGroup(SDialogue dialogue, final CustomCallback callback){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("chat", dialogue.getDialogueId());
        params.put("v", String.valueOf(Utils.getVersionCode(activity)));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        ParseCloud.callFunctionInBackground("exitGroupChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if(currentUser != null){
                    db.hideDialogue(dialogue.getDialogueId(), currentUser.getObjectId());
                }
                if(callback != null){
                    callback.onFinished("");
                }
            }
        });
    }

    /**
     * removeLocally is true in batch deletion: errors are not shown, the row is only hidden in the
     * store, and the progress dialog is left to advanceBatch. When false, errors are reported,
     * hideDialogue also reloads, and the progress dialog is dismissed here.
     */
    private void exitPrivate(SDialogue dialogue, boolean removeLocally, final CustomCallback callback){
        if (dialogue == null || dialogue.getDialogueId() == null) return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("chat", dialogue.getDialogueId());
        params.put("v", String.valueOf(Utils.getVersionCode(activity)));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        // Dialogues owned by the saved-chat id never reach the server. They are only hidden
        // locally.
        if(!dialogue.getTitle().equals(activity.getString(R.string.savedChatId))){
            ParseCloud.callFunctionInBackground("exitPrivateChat", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if (e != null && !removeLocally) {
                        Utils.handleParseError(e, activity);
                    }
                    if(removeLocally){
                        db.hideDialogue(dialogue.getDialogueId(), currentUser.getObjectId());
                    } else {
                        hideDialogue(dialogue);
                    }
                    if(!removeLocally) {
                        Utils.dismissProgressOnUi(activity);
                    }
                    if(callback != null){
                        callback.onFinished("");
                    }
                }
            });
        } else {
            hideDialogue(dialogue);
            if(!removeLocally) {
                Utils.dismissProgressOnUi(activity);
            }
            if(callback != null){
                callback.onFinished("");
            }
        }

    }

    /**
     * Local rows are deleted from the store, all others only hidden; both paths reload the list.
     */
    private void exitDialogue(SDialogue dialogue) {
        if (dialogue.getLocal() == 1) {
            archiveDialogue(dialogue);
        } else {
            hideDialogue(dialogue);
        }
    }

    /**
     * Deletes the row for the current user and reloads; any failure is printed and ignored.
     */
    private void archiveDialogue(SDialogue dialogue) {
        try {
            db.deleteDialogue(dialogue.getDialogueId(), currentUser.getObjectId());
            needsRefresh = true;
            loadDialogues();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marks the row hidden rather than deleting it, which filterHiddenDialogues then removes on
     * the reload started here.
     */
    private void hideDialogue(SDialogue dialogue) {
        try {
            db.hideDialogue(dialogue.getDialogueId(), currentUser.getObjectId());
            needsRefresh = true;
            loadDialogues();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Confirms leaving a private chat, naming it by its display label; OK shows a progress dialog
     * that exitPrivate dismisses.
     */
    private void confirmExit(final SDialogue dialogue){
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setTitle(activity.getString(R.string.deleteChat));
        SpannableString label = Utils.toSpannableWithSpace(Utils.placeholderIfEmpty(dialogue.getTitle(), dialogue.getFounderName(), dialogue.getPrivateChat() == 1, dialogue.getTitle(), currentUser.getObjectId()));
        alert.setMessage(activity.getString(R.string.deleteChat) + " \""+label+"\"?");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Utils.showNonCancelableProgressDialog(activity);
                exitPrivate(dialogue, false, null);
                needsRefresh = true;
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Cancel hides the dialog and restores needsRefresh, which opening the context
                // menu had cleared.
                alert.hide();
                needsRefresh = true;
            }
        });
        try {
            alert.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu selections reach every fragment of the activity; returning false here lets
        // a fragment that is not visible pass the item on.
        if(!getUserVisibleHint()){
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int menuItemId = item.getItemId();
        int position = info.position;
        // Set before the switch so the loads triggered by the chosen action are not dropped after
        // the menu cleared the flag.
        needsRefresh = true;
        try{
            final SDialogue selected = (SDialogue)listView.getItemAtPosition(position);

            switch(menuItemId) {
                case 1:
                    exitDialogue(selected);
                    break;
                case 2:
                    if(selected.getPrivateChat() == 0) {
                        if(selected.getLocal() == 0) {
                            // Server-side groups go through the shared delete confirmation with
                            // this fragment passed along; local groups are simply removed.
                            Utils.confirmDelete(selected.getTitle(), selected.getDialogueId(), activity, this);
                        } else {
                            exitDialogue(selected);
                        }
                    }
                    break;
                case 4:// exit private chat
                    confirmExit(selected);
                    break;
                case 20:
                    needsRefresh = true;
                    break;
                case 6:
                    if(activity instanceof MainSliderActivity) {
                        ((MainSliderActivity)activity).openSettings();
                    }
                    needsRefresh = true;
                    break;
                case 5:// fave
                    (new Thread(new Runnable() {
                        public void run() {
                            if(selected.getFavorite() == 1){
                                FavoritesRepository.getInstance().removeFavourite(selected.getDialogueId(), currentUser.getObjectId());
                                // reset filter if empty faves
                                if(db.getFavoriteDialogues(currentUser.getObjectId()).isEmpty()){
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectAll();
                                        }
                                    });
                                }
                            } else {
                                FavoritesRepository.getInstance().addFavourite(selected.getDialogueId(), currentUser.getObjectId());
                            }
                            loadDialogues();
                        }
                    })).start();
                    break;



            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the spinner directly; if that throws, the same call is posted to the view's queue,
     * and a second failure is only printed.
     */
    private void showRefreshing() {
        try{
            swipeRefresh.setRefreshing(true);
        } catch (Exception e){
            e.printStackTrace();
            try {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            } catch (Exception e1){
                e1.printStackTrace();
            }
        }
    }

    /**
     * Always posts the stop, because it is called from background threads in loadDialogues and
     * fetchAndSaveDialogues.
     */
    private void stopRefreshing() {
        try {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the faves tab and switches the privates background to its middle-position drawable;
     * the bar's weight sum becomes 42, against 30 when collapsed.
     */
    private void expandTabBar(){
        if(isAdded()) {
            (tabBar).setWeightSum(42);
            favesTab.setVisibility(View.VISIBLE);
            privatesTab.setBackground(ExtensionsKt.getDrawableCompat(requireContext(), R.drawable.r_tab_middle_on));
        }
    }

    private void collapseTabBar(){
        if(isAdded()) {
            (tabBar).setWeightSum(30);
            favesTab.setVisibility(View.GONE);
            privatesTab.setBackground(ExtensionsKt.getDrawableCompat(requireContext(), R.drawable.r_tab_middle_off));
        }
    }

    /**
     * Same steps as selectAll for the groups filter; the caller schedules the rebuild.
     */
    private void selectGroups(){
        filter = "groups";
        if(allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(unselectedColor); allTab.setSelected(false);
            groupsTab.setTextColor(selectedColor); groupsTab.setSelected(true);
            privatesTab.setTextColor(unselectedColor); privatesTab.setSelected(false);
            favesTab.setTextColor(unselectedColor); favesTab.setSelected(false);
        }

        if(selectionMode){
            refreshActionBar();
        }

        clearSelection();
        resetActionMode();
    }

    private void selectPrivates(){
        filter = "privates";
        if(allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(unselectedColor); allTab.setSelected(false);
            groupsTab.setTextColor(unselectedColor); groupsTab.setSelected(false);
            privatesTab.setTextColor(selectedColor); privatesTab.setSelected(true);
            favesTab.setTextColor(unselectedColor); favesTab.setSelected(false);
        }

        if(selectionMode){
            refreshActionBar();
        }

        clearSelection();
        resetActionMode();
    }

    /**
     * Unlike the other select methods, it does not refresh the action bar when in selection mode.
     */
    private void selectFaves(){
        filter = "faves";
        if(allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(unselectedColor); allTab.setSelected(false);
            groupsTab.setTextColor(unselectedColor); groupsTab.setSelected(false);
            privatesTab.setTextColor(unselectedColor); privatesTab.setSelected(false);
            favesTab.setTextColor(selectedColor); favesTab.setSelected(true);
        }

        clearSelection();
        resetActionMode();
    }

    /**
     * The list, tab bar and root background follow the stored theme, and the tab colors follow
     * darkMode; failures, such as a view not yet bound, are printed and ignored.
     */
    private void applyTheme(){
        try {
            if (PrefsRepository.getInstance().getTheme().equals(activity.getString(R.string.dark_theme))) {
                listView.setBackgroundColor(getResources().getColor(R.color.darkHeaderColor));
                tabBar.setBackgroundColor(getResources().getColor(R.color.darkHeaderColor));
                rootView.setBackgroundColor(getResources().getColor(R.color.darkHeaderColor));
            } else {
                listView.setBackgroundColor(getResources().getColor(R.color.white));
                tabBar.setBackgroundColor(getResources().getColor(R.color.white));
                rootView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            if (!darkMode) {
                selectedColor = getResources().getColor(R.color.rootMainColor);
                unselectedColor = getResources().getColor(R.color.rootMainColorTrans);
            } else {
                selectedColor = getResources().getColor(R.color.rootMainColor);
                unselectedColor = getResources().getColor(R.color.white);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Computes the avatar id and reads the user's accessories on a new thread, then draws the
     * bitmap on the UI thread; with an avatar id of 0 the image is left unchanged.
     */
    private void loadAvatar(){
        (new Thread(new Runnable() {
            public void run() {
                if(currentUser != null){
                    avatarId = currentUser.getInt("avatar");

                    if(currentUser != null){
                        avatarId = Utils.getAvatarId(currentUser);
                    }

                    final List accs = db.getUserAccessories(currentUser.getObjectId());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(avatarId != 0) {
                                avatarView.setImageBitmap(AccessoryUtilsKt.buildAvatarBitmap(avatarId, accs, activity, 0.55f, 1, null));
                            }
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * In the dark design the floating delete button is shown instead of a count in the action bar.
     */
    private void updateSelectionCount(int count){
        if(activity instanceof MainSliderActivity) {
            if(darkMode){
                fab.show();
            } else {
                ((MainSliderActivity) activity).showSelectionCount(count);
            }
        }
    }

    private void onFabClick(View view) {
        deleteSelected();
    }

    // Helpers
    private void logout(){
        // Shows the message, clears the logged-in preference, ends the Parse session and stops
        // pushes, then opens the login screen and finishes this activity.
        Utils.showStatusMessage(activity, activity.getString(R.string.logged_out), 3);
        PrefsRepository.getInstance().setLoggedIn(false);

        ParseUser.logOut();
        unsubscribePush(); // unsubscribe push notifications for logged out user

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        activity.finish();
    }

    private void unsubscribePush(){
        // Detaches the user from this device's installation and turns off group pushes; the save
        // result is ignored.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.put("groupPushes", false);
        installation.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
            }
        });
    }

    /**
     * Builds the rows for the current filter from dialogues, and also updates the tab bar: the
     * faves tab appears only if any row is a favourite, and each tab label gains an unread count.
     * dialogues must be non-null; restoreScroll checks this before calling.
     */
    private List buildFilteredList(){
        final List all = new ArrayList<SDialogue>();

        if (filter == null || filter.isEmpty()) {
            filter = "all";
        }

        boolean anyFaves = false;
        boolean favorite;

        int unreadCount = 0;
        int unreadGroupsCount = 0;
        int unreadPrivatesCount = 0;

        for(SDialogue dialogue : (List<SDialogue>)dialogues){

            final boolean privateChat = dialogue.getPrivateChat() == 1;
            favorite = dialogue.getFavorite() == 1;
            // anyFaves becomes true when at least one dialogue is a favourite, and it decides
            // whether the faves tab is shown.
            if (favorite) anyFaves = true;
            final boolean read = dialogue.getRead() == 1;

            // A filter value outside the four cases adds no rows, so the list would be empty.
            switch(filter) {
                case "all": // all
                    all.add(dialogue);
                    break;
                case "groups": // groups
                    if (!privateChat) {
                        all.add(dialogue);
                    }
                    break;
                case "privates": // privates
                    if (privateChat) {
                        all.add(dialogue);
                    }
                    break;
                case "faves": // faves
                    if (favorite) {
                        all.add(dialogue);
                    }
                    break;
            }

            // Unread counts cover every row, not just the filtered ones; two unread groups and one
            // unread private give all(3), groups(2) and privates(1).
            if(!read){
                unreadCount++;
                if(!privateChat) {
                    unreadGroupsCount++;
                } else {
                    unreadPrivatesCount++;
                }
            }
        }

        if(anyFaves){
            expandTabBar();
        } else {
            collapseTabBar();
        }

        // The count is appended only when above zero, so a tab with no unread rows shows its plain
        // label.
        String alldialoguesTitle = (unreadCount > 0) ? appContext.getString(R.string.allDialogues)+"("+unreadCount+")" : appContext.getString(R.string.allDialogues);
        (allTab).setText(alldialoguesTitle);

        String groupsTitle = (unreadGroupsCount > 0) ? appContext.getString(R.string.groups)+"("+unreadGroupsCount+")" : appContext.getString(R.string.groups);
        (groupsTab).setText(groupsTitle);

        String privatesTitle = (unreadPrivatesCount > 0) ? appContext.getString(R.string.privates)+"("+unreadPrivatesCount+")" : appContext.getString(R.string.privates);
        (privatesTab).setText(privatesTitle);

        return all;
    }

    /**
     * Reads the adapter's filtered list rather than the positions, so only rows the adapter
     * currently shows are counted.
     */
    public List getSelectedDialogues(){
        final List selected = new ArrayList<SDialogue>();
        if(listView != null){
            final ConversationsAdapter adapter = (ConversationsAdapter)listView.getAdapter();
            if(adapter != null) {
                for(SDialogue dialogue : (List<SDialogue>) adapter.getFilteredDialogues()){
                    if(dialogue.isSelected()){
                        selected.add(dialogue);
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Hides the floating button and resets the host's action mode; on other hosts nothing happens.
     */
    public void resetActionMode(){
        if (activity instanceof MainSliderActivity) {
            fab.hide();

            ((MainSliderActivity)activity).resetActionMode();
        }
    }

    /**
     * Keeps a row unless it is private, blocked and its last message is exactly "*****"; without a
     * user id the list is returned unchanged.
     */
    private List filterValid(List list){
        List filtered = new ArrayList<SDialogue>();

        if(currentUser == null || currentUser.getObjectId() == null) return list;

        for(SDialogue d : (List<SDialogue>)list){

            boolean notPrivate = d.getPrivateChat() != 1;
            boolean notBlocked = d.getBlocked() != 1;
            boolean contentNull = d.getLastMessage() == null;
            boolean contentShown = !contentNull && !d.getLastMessage().equals("*****");

            if(notPrivate || notBlocked || contentNull || contentShown){
                filtered.add(d);
            }
        }

        return filtered;
    }

    /**
     * Keeps the first row for each id in list order; ids [a, b, a] give [a, b] and log "removed
     * dialogues: 1".
     */
    private List removeDuplicates(List dialogues){
        List filtered = new ArrayList<SDialogue>();
        List ids = new ArrayList<String>();


        for(SDialogue dialogue : (List<SDialogue>)dialogues) {
            String id = dialogue.getDialogueId();
            if(!ids.contains(id)) {
                ids.add(id);
                filtered.add(dialogue);
            }
        }

        Log.i("filter_duplicate", "removed dialogues: "+(dialogues.size() - filtered.size()));
        return filtered;
    }


    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (currentUser == null) {
            return;
        }

        if (visible) {

            needsRefresh = true;
            forceRefresh = false;

            if(viewCreated) {
                applyTheme();
                FlurryAgent.logEvent("Chats_DidAppear");
                if(!Utils.getAndroidFlavor().equals("lite")) {
                    reloadDialogues();
                }
                maybeShowSlider();
            }
        } else {
            selectionMode = false;
        }
    }

}
