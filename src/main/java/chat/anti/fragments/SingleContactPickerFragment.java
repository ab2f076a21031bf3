/*
 * Shows the user's mates in three switchable lists (paired, awaiting, requested) and offers
 * sharing a profile link, a random chat and group creation. The design flag read in onCreate picks
 * the layout and whether the tabs are buttons or text views. onViewCreated wires the views, then
 * setupTabs, then setupRecyclerView, which creates the adapter. Every tab change and every resume
 * go through updateTabs, which restyles the tabs and then calls loadMates. loadMates fills the
 * adapter with the list that matches currentTab at the moment the fetch answers.
 */
package chat.anti.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.anti.R;
import chat.anti.activities.CreateGroupActivity;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.helpers.mates.MatePublicState;
import chat.anti.helpers.mates.MatesAdapter;
import chat.anti.helpers.mates.MatesInteractor;
import chat.anti.interfaces.UserCallback;

import com.flurry.android.FlurryAgent;
import com.parse.ParseUser;

/**
 * Acts as the UserCallback handed to Utils.ensureLoggedIn, so a user loaded later reaches
 * currentUser.
 */
public class SingleContactPickerFragment extends Fragment implements UserCallback {
    /**
     * One value per mate list; loadMates maps each value to the matching response list and
     * MatePublicState.
     */
    private enum MateTabs {
        PAIRED, AWAITING, REQUESTED
    }

    private View rootView;
    private FragmentActivity activity;
    private MatesAdapter matesAdapter;
    private Button pairedButton;
    private Button awaitingButton;
    private Button requestedButton;

    private TextView pairedTab;
    private TextView awaitingTab;
    private TextView requestedTab;

    // Selects the alternative layout with text tabs instead of buttons
    private boolean iosStyle;

    /**
     * Guards setUserVisibleHint so it does nothing while no view exists; set at the end of
     * onViewCreated and cleared in onDestroyView.
     */
    private boolean viewCreated = false;
    private ParseUser currentUser;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Starts on the paired list; the value persists across view recreation because it is a field
     * of the fragment.
     */
    private MateTabs currentTab = MateTabs.PAIRED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Must be set here, before onCreateView, because it decides both the inflated layout and
        // which widget types the later lookups expect.
        iosStyle = ExtensionsKt.isNewDesignEnabled();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Of the four items touched, only create-group stays visible for this screen.
        menu.findItem(R.id.action_register).setVisible(false);
        menu.findItem(R.id.action_scan).setVisible(false);
        menu.findItem(R.id.action_create_group).setVisible(true);
        menu.findItem(R.id.action_add).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(!iosStyle ? R.layout.select_contact_tab_screen : R.layout.select_contact_tab_screen_ios, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTabs();
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        activity = getActivity();

        // rootView is the same view returned from onCreateView, so these lookups match the view
        // parameter.
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        TextView toolbarTitle = rootView.findViewById(R.id.toolbar_title);

        swipeRefreshLayout.setOnRefreshListener(() -> refreshMates());

        // Both layouts use the same id but different widget types, so the lookup type has to
        // follow iosStyle.
        if (!iosStyle) {
            ImageView add = rootView.findViewById(R.id.action_create_mate);

            add.setOnClickListener(v -> shareProfile());
        } else {
            Button add = rootView.findViewById(R.id.action_create_mate);

            add.setOnClickListener(v -> shareProfile());
        }

        toolbarTitle.setText(getString(R.string.action_send_to_bs, "AntiChat"));

        viewCreated = true;

        currentUser = Utils.getCurrentUser();

        // setupTabs must run before any updateTabs call, and setupRecyclerView must create
        // matesAdapter before any loadMates call. onResume depends on both.
        setupTabs();
        setupRecyclerView();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Runs only when the page is shown after its view exists. It refreshes currentUser and, if
        // there is none, starts the login check.
        if (visible && viewCreated) {
            FlurryAgent.logEvent("Contacts_DidAppear");

            currentUser = Utils.getCurrentUser();

            if (currentUser == null) {
                // Passes this as the callback; onUserLoaded stores the fetched user.
                Utils.ensureLoggedIn(this);
            }
        }
    }

    /**
     * In the button layout the current tab's button is disabled and the others are enabled. For
     * example, AWAITING leaves paired and requested clickable. The text layout marks the current
     * tab as selected instead.
     */
    private void updateTabs() {
        if (!iosStyle) {
            pairedButton.setEnabled(currentTab != MateTabs.PAIRED);
            awaitingButton.setEnabled(currentTab != MateTabs.AWAITING);
            requestedButton.setEnabled(currentTab != MateTabs.REQUESTED);
        } else {
            pairedTab.setSelected(currentTab == MateTabs.PAIRED);
            awaitingTab.setSelected(currentTab == MateTabs.AWAITING);
            requestedTab.setSelected(currentTab == MateTabs.REQUESTED);
        }

        // Each restyle also reloads the list, so switching tabs always shows fresh data for the
        // new tab.
        loadMates();
    }

    private void shareProfile() {
        // Without a user there is no object id for the link, so nothing is shared until
        // onUserLoaded supplies one.
        if (currentUser == null) {
            return;
        }

        String jsonUrl = KUtilsKt.buildProfileUrl(currentUser.getObjectId());

        Utils.shareText(jsonUrl, activity.getString(R.string.share_antichat_profile) + ": " + jsonUrl, activity);
    }

    /**
     * Lets callers outside the fragment jump straight to the awaiting list.
     */
    public void showAwaitingTab() {
        selectTab(MateTabs.AWAITING);
    }
    private void selectTab(MateTabs tabs) {
        currentTab = tabs;

        updateTabs();
    }

    private void loadMates() {
        // currentTab is read inside the callback, not when the fetch starts. If the tab changes
        // before the answer arrives, the newer tab's list is shown. The return null satisfies the
        // callback's return type.
        MatesInteractor.INSTANCE.fetchMates((mateResponse, localProfiles) -> {
            switch (currentTab) {
                case PAIRED:
                    matesAdapter.setMates(mateResponse.getPaired(), MatePublicState.PAIRED);

                    break;
                case AWAITING:
                    matesAdapter.setMates(mateResponse.getAwaiting(), MatePublicState.AWAITING);

                    break;
                case REQUESTED:
                    matesAdapter.setMates(mateResponse.getRequested(), MatePublicState.REQUESTED);

                    break;
            }

            return null;
        });
    }

    /**
     * The adapter is null until setupRecyclerView has run, so an early filter request is dropped.
     */
    public void filterMates(String query) {
        if (matesAdapter != null) {
            matesAdapter.filterMates(query);
        }
    }

    private void refreshMates() {
        try {
            // After this fetch answers, loadMates fetches again to fill the current tab, and then
            // the spinner is stopped.
            MatesInteractor.INSTANCE.fetchMates((mateResponse, localProfiles) -> {
                loadMates();

                // Posted to the UI thread because setRefreshing changes a view, whatever thread
                // the callback runs on.
                activity.runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));

                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        // The adapter gets a way to ask for a reload of the current tab.
        matesAdapter = new MatesAdapter(getActivity(), () -> {
            loadMates();

            return null;
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(matesAdapter);

        // Initial fill of the list right after the adapter is attached.
        loadMates();
    }

    private void setupTabs() {
        LinearLayout randomChat = rootView.findViewById(R.id.random_chat);
        LinearLayout createGroup = rootView.findViewById(R.id.create_group);

        if (!iosStyle) {
            pairedButton = rootView.findViewById(R.id.tab_paired);
            awaitingButton = rootView.findViewById(R.id.tab_awaiting);
            requestedButton = rootView.findViewById(R.id.tab_requered);

            pairedButton.setOnClickListener(v -> selectTab(MateTabs.PAIRED));
            awaitingButton.setOnClickListener(v -> selectTab(MateTabs.AWAITING));
            requestedButton.setOnClickListener(v -> selectTab(MateTabs.REQUESTED));
        } else {
            pairedTab = rootView.findViewById(R.id.tab_paired);
            awaitingTab = rootView.findViewById(R.id.tab_awaiting);
            requestedTab = rootView.findViewById(R.id.tab_requered);

            pairedTab.setOnClickListener(v -> selectTab(MateTabs.PAIRED));
            awaitingTab.setOnClickListener(v -> selectTab(MateTabs.AWAITING));
            requestedTab.setOnClickListener(v -> selectTab(MateTabs.REQUESTED));
        }

        randomChat.setOnClickListener(v -> Utils.startRandomChat(activity));
        // Opens group creation as a separate activity.
        createGroup.setOnClickListener(v -> {
            Intent i = new Intent(activity, CreateGroupActivity.class);

            startActivity(i);
        });
    }

    /**
     * Once set, shareProfile no longer returns early.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.currentUser = user;
    }
}
