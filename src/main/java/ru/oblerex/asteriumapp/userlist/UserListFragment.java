package ru.oblerex.asteriumapp.userlist;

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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.AvatarCache;
import ru.oblerex.asteriumapp.core.AvatarList;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FeatureGate;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendListFragment.FriendSelectListener;

/**
 * Shows the users of one hub. The list is refetched on every resume and kept current by local
 * broadcasts only while the fragment is resumed.
 */
public class UserListFragment extends Fragment implements UserListAdapter.OnUserMenuListener {

    private long hubId;
    private HubReceiver receiver;

    private long userCount = 0L;
    private UserListAdapter adapter;
    private FriendSelectListener menuListener = null;

    public static UserListFragment newInstance(long hubId) {

        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the fragment can be recreated with the same hub.
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    public UserListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments hubId stays 0.
        if (getArguments() != null) {
            hubId = getArguments().getLong("hubId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty adapter exists before the hub list arrives, so join, leave and refresh
        // broadcasts always have a target. It is put on the list view only when HUB_USERS_ARRIVED
        // replaces it.
        adapter = new UserListAdapter( getActivity(), hubId, new ArrayList<String>(), this );

        // A new receiver is registered on each resume and removed in onPause, so registrations
        // always pair up.
        receiver = new HubReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction( "Oblerex.Core.HUB_USERS_ARRIVED" );
        filter.addAction( "Oblerex.Core.HUB_USERS_REQUEST_FAILED" );
        filter.addAction( "Oblerex.Wire.CONNECTED" );
        filter.addAction( "Oblerex.Core.NEW_USER_STATE" );
        filter.addAction( "Oblerex.UserInfo.USER_PHOTO_LOADED" );
        filter.addAction( "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT" );
        filter.addAction( "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED" );
        filter.addAction( "Oblerex.Core.USER_LEAVE_HUB" );
        filter.addAction( "Oblerex.Core.USER_JOIN_HUB" );
        MyApp.registerLocal(receiver, filter);


        ((ListView) getView().findViewById(R.id.userListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Item clicks do nothing unless the host activity implements FriendSelectListener.
                if (menuListener == null) {
                    return;
                }

                // Reads from the list view's current adapter, which changes on every full load.
                String skytag = (String) parent.getAdapter().getItem( position );
                menuListener.onFriendSelected( skytag, view );
            }
        });

        // The loader is shown before the request, so the empty label is hidden while waiting.
        setLoading(true);
        Core.getInstance().requestHubUsers(hubId);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }


    private class HubReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can arrive after the view is gone; they are ignored then.
            View view = getView();

            if (view == null) {
                return;
            }

            switch (intent.getAction()) {

                // After a reconnect the whole list is requested again.
                case "Oblerex.Wire.CONNECTED":

                    setLoading(true);
                    Core.getInstance().requestHubUsers(hubId);

                    break;

                case "Oblerex.Core.HUB_USERS_ARRIVED":

                    // A broadcast without "hubId" reads as 0 and matches only a fragment whose
                    // hubId is 0.
                    if (intent.getLongExtra("hubId", 0) == hubId) {

                        AvatarList avatarList = (AvatarList) intent.getSerializableExtra("list");
                        List<Avatar> avatars = avatarList.getAvatars();

                        List<String> userList = new ArrayList<String>();

                        for (Avatar avatar : avatars) {
                            userList.add( avatar.id );
                        }

                        // Replaces the adapter outright; joins and leaves applied to the earlier
                        // adapter are discarded.
                        adapter = new UserListAdapter( getActivity(), hubId, userList, UserListFragment.this );
                        ListView listView = (ListView) getView().findViewById(R.id.userListView);
                        listView.setAdapter(adapter);

                        // userCount is only set here, so the empty label reflects the last full
                        // load, not later joins or leaves.
                        userCount = adapter.getCount();
                        setLoading(false);
                    }

                    break;

                case "Oblerex.Core.HUB_USERS_REQUEST_FAILED":
                    System.out.println(">>>>>>> FAILED to get hub users");
                    setLoading(false);
                    break;

                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                // Both events only redraw rows, and only when the user is already listed.
                case "Oblerex.Core.NEW_USER_STATE": {
                    String skytag = intent.getStringExtra("skytag");
                    adapter.refreshUser( skytag );
                    break;
                }
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT": {
                    String skytag = intent.getStringExtra("skytag");
                    Toast.makeText(getActivity(),
                        getString(R.string.abc_toast_friendship_invite_sent, skytag), Toast.LENGTH_SHORT).show();
                    break;
                }
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED": {
                    String skytag = intent.getStringExtra("skytag");
                    // 9002: the user does not accept friendship requests
                    if (9002 == intent.getIntExtra("error", 0)) {
                        Toast.makeText(getActivity(),
                            getString(R.string.abc_toast_user_disallow_friendship_requests, skytag), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(),
                            getString(R.string.abc_toast_friendship_request_send_failed, skytag), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case "Oblerex.Core.USER_LEAVE_HUB": {
                    // This local shadows the field, so the field is read through
                    // UserListFragment.this.
                    long hubId = intent.getLongExtra("hubId", 0);
                    if (UserListFragment.this.hubId == hubId) {
                        String skytag = intent.getStringExtra("skytag");
                        UserListFragment.this.adapter.removeUser( skytag );
                    }
                    break;
                }
                case "Oblerex.Core.USER_JOIN_HUB": {
                    long hubId = intent.getLongExtra("hubId", 0);
                    if (UserListFragment.this.hubId == hubId) {
                        String skytag = intent.getStringExtra("skytag");
                        UserListFragment.this.adapter.addUser( skytag );
                    }
                    break;
                }
            }
        }
    }

    /**
     * The empty label is updated first. While loading it is then forced hidden; otherwise it
     * follows userCount.
     */
    private void setLoading(boolean loading) {

        updateEmptyLabel();

        if (loading) {

            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoUsers).setVisibility(View.GONE);

        } else {

            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyLabel() {

        // Requires a live view; callers run only after the view exists.
        getView().findViewById(R.id.lbNoUsers).setVisibility(userCount > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUserMenuClick( final String userName, View anchor ) {

        PopupMenu popup = new PopupMenu( getActivity(), anchor );
        Avatar avatar = AvatarCache.getInstance().getAvatar( userName );
        // Users with no cached avatar are treated as not pending.
        boolean pending = avatar != null && avatar.friend;

        popup.getMenuInflater().inflate( R.menu.menu_user_list_item, popup.getMenu() );

        Menu menu = popup.getMenu();

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.action_message_to_user);
        FeatureGate.applyToMenuItem(menuItem);

        menuItem = menu.findItem(R.id.action_friend_invite);
        // Whether the invite item is gated also depends on the user not being pending.
        FeatureGate.applyToMenuItemIf(menuItem, !pending);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.action_friend_invite:
                        Core.getInstance().sendFriendshipRequest( userName );
                        break;

                    case R.id.action_message_to_user:
                        OblerexHelper.showMessageDialog( getActivity().getApplicationContext(), userName );
                        break;

                    default:
                        // Unknown items return false so they are not consumed.
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is optional; without it item clicks are ignored.
        if ( context instanceof FriendSelectListener) {
            this.menuListener = (FriendSelectListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so clicks after detach do not reach the old activity.
        this.menuListener = null;
    }
}
