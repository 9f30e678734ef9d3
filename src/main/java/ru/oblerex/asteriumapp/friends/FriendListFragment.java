/*
 * Loads one of four user lists from Core according to mode and shows it through FriendListAdapter.
 * load shows the loader and sends the matching Core request. Core answers with a local broadcast
 * whose action depends on mode; FriendListReceiver turns that into showUsers, or just hides the
 * loader on failure. The receiver also redraws rows on state or photo changes and reloads on every
 * other friendship event. The row menu offers actions suited to the mode and passes them to Core,
 * whose later broadcasts trigger that reload.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.AvatarList;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FeatureGate;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * One list of users from Core: the friends, the friendship requests sent, the requests received or
 * the blacklist. The list is reloaded on every resume, after a reconnect and after any friendship
 * change. Taps go to the host when it implements FriendSelectListener.
 */
public class FriendListFragment extends Fragment implements FriendListAdapter.OnFriendMenuListener {

    /**
     * Mode values, stored in the "mode" argument; any other value acts as FRIENDS in load and in
     * both action lookups.
     */
    public static final int FRIENDS = 0;
    public static final int SENT_REQUESTS = 1;
    public static final int REQUESTS = 2;
    public static final int BLACKLIST = 3;

    public interface FriendSelectListener {
        void onFriendSelected(String skytag, View itemView);
    }

    /**
     * These defaults apply when there are no arguments, so a fragment made with the plain
     * constructor shows friends without menus.
     */
    private int mode = FRIENDS;
    private boolean showMenu = false;
    /**
     * Starts empty so that setLoading can count it before the first list arrives.
     */
    private List<Avatar> users = new ArrayList<Avatar>();
    private FriendSelectListener listener;
    private FriendListReceiver receiver;

    public static FriendListFragment newInstance(int mode, boolean showMenu) {
        FriendListFragment fragment = new FriendListFragment();
        fragment.setArguments(arguments(mode, showMenu));
        return fragment;
    }

    /**
     * Builds the Bundle that onCreate reads back; it is reachable from the package and from
     * subclasses.
     */
    protected static Bundle arguments(int mode, boolean showMenu) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("showMenu", showMenu);
        return args;
    }

    public FriendListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("mode", FRIENDS);
            showMenu = getArguments().getBoolean("showMenu", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
        ((ListView) view.findViewById(R.id.friendListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The user is read from the current adapter, so it matches the list on screen
                    // at the moment of the tap.
                    Avatar user = (Avatar) parent.getAdapter().getItem(position);
                    listener.onFriendSelected(user.id, view);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new FriendListReceiver();
        IntentFilter filter = new IntentFilter();
        // Only this mode's arrived and failed actions are registered, so a friends list never
        // hears a blacklist answer.
        filter.addAction(arrivedAction());
        filter.addAction(failedAction());
        // After a reconnect the receiver reloads the list.
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.FRIEND_DELETED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_DECLINED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        filter.addAction("Oblerex.Core.USER_TO_BLACKLIST_ADDED");
        filter.addAction("Oblerex.Core.USER_FROM_BLACKLIST_REMOVED");
        filter.addAction("Oblerex.Core.NEW_FRIENDSHIP_REQUEST");
        filter.addAction("Oblerex.Core.FRIENDSHIP_ACCEPTED");
        // These two actions only redraw the rows; every other action registered here leads to a
        // reload.
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        MyApp.registerLocal(receiver, filter);

        // Loading starts after the receiver is registered, so the answer is not missed.
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional; without it taps on rows are ignored.
        if (context instanceof FriendSelectListener) {
            listener = (FriendSelectListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that taps after detaching do not reach the old activity.
        listener = null;
    }

    private void load() {
        // Shows the loader and hides the empty label until an answer arrives.
        setLoading(true);
        switch (mode) {
            case SENT_REQUESTS:
                Core.getInstance().loadSentFriendshipRequests();
                break;
            case REQUESTS:
                Core.getInstance().loadFriendshipRequests();
                break;
            case BLACKLIST:
                Core.getInstance().loadBlacklist();
                break;
            // Covers FRIENDS and any unknown mode.
            default:
                Core.getInstance().requestFriends();
                break;
        }
    }

    private String arrivedAction() {
        switch (mode) {
            case SENT_REQUESTS:
                return "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_ARRIVED";
            case REQUESTS:
                return "Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED";
            case BLACKLIST:
                return "Oblerex.Core.USER_BLACKLIST_ARRIVED";
            default:
                return "Oblerex.Core.USER_FRIEND_ARRIVED";
        }
    }

    private String failedAction() {
        switch (mode) {
            case SENT_REQUESTS:
                return "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_FAILED";
            case REQUESTS:
                return "Oblerex.Core.USER_FRIENDSHIP_REQUESTS_FAILED";
            case BLACKLIST:
                return "Oblerex.Core.USER_BLACKLIST_FAILED";
            default:
                return "Oblerex.Core.USER_FRIENDS_FAILED";
        }
    }

    private void showUsers(List<Avatar> list) {
        // Each call replaces the list and builds a new adapter: only REQUESTS rows get accept and
        // decline, and menu buttons appear only when showMenu is set.
        users = list;
        ListView listView = (ListView) getView().findViewById(R.id.friendListView);
        listView.setAdapter(new FriendListAdapter(getActivity(), users, REQUESTS == mode, showMenu ? this : null));
        setLoading(false);
    }

    private void setLoading(boolean loading) {
        getView().findViewById(R.id.loaderFrag).setVisibility(loading ? View.VISIBLE : View.GONE);
        // The empty label shows only when loading is done and the list is empty; on failure the
        // previous list is kept and judged the same way.
        getView().findViewById(R.id.lbNoFriends).setVisibility(!loading && users.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFriendMenuClick(final String skytag, View itemView) {
        PopupMenu popup = new PopupMenu(getActivity(), itemView);
        popup.getMenuInflater().inflate(R.menu.menu_friend_list_item, popup.getMenu());

        Menu menu = popup.getMenu();
        // FeatureGate receives the messaging item together with whether the mode is FRIENDS.
        FeatureGate.applyToMenuItemIf(menu.findItem(R.id.action_message_to_user), FRIENDS == mode);
        menu.findItem(R.id.action_delete_friend).setVisible(FRIENDS == mode);
        menu.findItem(R.id.action_cancel_friend_request).setVisible(SENT_REQUESTS == mode);
        // Blocking is offered for friends and incoming requests; sent requests get only the cancel
        // item.
        menu.findItem(R.id.action_block_user).setVisible(FRIENDS == mode || REQUESTS == mode);
        menu.findItem(R.id.action_unblock_user).setVisible(BLACKLIST == mode);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_message_to_user:
                        // The application context is passed here rather than the activity.
                        OblerexHelper.showMessageDialog(getActivity().getApplicationContext(), skytag);
                        break;
                    case R.id.action_delete_friend:
                        Core.getInstance().deleteFriend(skytag);
                        break;
                    case R.id.action_cancel_friend_request:
                        Core.getInstance().cancelSentFriendshipRequest(skytag);
                        break;
                    case R.id.action_block_user:
                        Core.getInstance().addToBlacklist(skytag);
                        break;
                    case R.id.action_unblock_user:
                        Core.getInstance().removeFromBlacklist(skytag);
                        break;
                    default:
                        // Unknown items are reported as not handled.
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    private class FriendListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the view is gone are ignored.
            if (getView() == null) return;

            String action = intent.getAction();
            // On this mode's answer, the "list" extra is read as an AvatarList.
            if (arrivedAction().equals(action)) {
                AvatarList list = (AvatarList) intent.getSerializableExtra("list");
                showUsers(list.getAvatars());
            } else if (failedAction().equals(action)) {
                // On failure only the loader is hidden, and the old list stays on screen.
                setLoading(false);
            } else if ("Oblerex.Core.NEW_USER_STATE".equals(action)
                    || "Oblerex.UserInfo.USER_PHOTO_LOADED".equals(action)) {
                ListView listView = (ListView) getView().findViewById(R.id.friendListView);
                // Before the first list arrives there is no adapter, so there is nothing to
                // redraw.
                if (listView.getAdapter() != null) {
                    ((FriendListAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            } else {
                // Any other friendship change or a reconnect: the list is read again.
                load();
            }
        }
    }
}
