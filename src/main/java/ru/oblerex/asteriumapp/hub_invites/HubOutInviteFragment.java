/*
 * Shows the outgoing invites of one hub, whose id comes in through the fragment arguments set by
 * newInstance. Each onResume registers InviteReceiver and asks Core to load the invites. The list
 * arrives as a broadcast, and a new adapter is built from it. Later broadcasts remove cancelled
 * invites, reload after a reconnect, or redraw rows when user state or photos change. inviteCount
 * mirrors the adapter's size to decide whether the empty-list label shows.
 */
package ru.oblerex.asteriumapp.hub_invites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class HubOutInviteFragment extends Fragment {
    private HubOutInviteAdapter adapter = new HubOutInviteAdapter(getActivity(), new ArrayList<HubInvite>());
    private long hubId;
    /**
     * Updated after each list arrival and each removal, and read by updateEmptyState.
     */
    private long inviteCount = 0;

    /**
     * The hub id travels in the arguments Bundle, so the fragment keeps working with the public
     * no-argument constructor the framework uses to recreate fragments.
     */
    public static HubOutInviteFragment newInstance(long hubId) {
        HubOutInviteFragment fragment = new HubOutInviteFragment();

        Bundle args = new Bundle();
        args.putLong("hubId", hubId);
        fragment.setArguments(args);

        return fragment;
    }

    public HubOutInviteFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before onResume uses it to load the invites.
        hubId = getArguments().getLong("hubId", 0);

        return inflater.inflate(R.layout.fragment_hub_out_invite_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new InviteReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OUTGOING_HUB_INVITES_ARRIVED");
        filter.addAction("Oblerex.Core.OUTGOING_HUB_INVITE_CANCELED");
        filter.addAction("Oblerex.Core.OUTGOING_HUB_INVITE_CANCELING_FAILED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        MyApp.registerLocal(receiver, filter);

        // The loader is shown before the request, and is hidden when the list broadcast arrives.
        setLoading(true);
        Core.getInstance().loadOutgoingInvites(hubId);
    }

    @Override
    public void onPause() {
        super.onPause();

        MyApp.unregisterLocal(receiver);
    }

    /**
     * updateEmptyState runs first. While loading, the empty label is then forced hidden. Otherwise
     * it keeps the state updateEmptyState gave it.
     */
    private void setLoading(boolean loading) {
        updateEmptyState();
        if (loading) {
            getView().findViewById(R.id.lbNoSentInvites).setVisibility(View.GONE);
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyState() {
        getView().findViewById(R.id.lbNoSentInvites).setVisibility(inviteCount > 0 ? View.GONE : View.VISIBLE);
    }

    private InviteReceiver receiver;

    private class InviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while there is no view are dropped.
            if (getView() == null) return;

            switch (intent.getAction()) {
                case "Oblerex.Core.OUTGOING_HUB_INVITES_ARRIVED":
                    ListView list = (ListView) getView().findViewById(R.id.hubOutInviteListView);
                    InviteList inviteList = (InviteList) intent.getSerializableExtra("list");
                    // Each arrival replaces the adapter, so earlier rows and their state are
                    // discarded.
                    adapter = new HubOutInviteAdapter(getActivity(), inviteList.getInvites());
                    inviteCount = adapter.getCount();
                    list.setAdapter(adapter);
                    setLoading(false);

                    break;
                case "Oblerex.Core.OUTGOING_HUB_INVITE_CANCELING_FAILED":
                    // Redraws so each row reads its pending state from Core again.
                    adapter.notifyDataSetChanged();

                    break;
                case "Oblerex.Core.OUTGOING_HUB_INVITE_CANCELED":
                    // This local is in scope for the whole switch, which is why the reconnect case
                    // uses HubOutInviteFragment.this.hubId.
                    long hubId = intent.getLongExtra("hubId", 0);
                    String skytag = intent.getStringExtra("skytag");
                    adapter.removeInvite(skytag, hubId);
                    inviteCount = adapter.getCount();
                    updateEmptyState();

                    break;
                case "Oblerex.Wire.CONNECTED":
                    // After a reconnect the list is requested again, showing the loader until it
                    // arrives.
                    setLoading(true);
                    Core.getInstance().loadOutgoingInvites(HubOutInviteFragment.this.hubId);

                    break;
                case "Oblerex.Core.NEW_USER_STATE":
                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                    // Rows read avatar and photo data on every redraw, so a redraw is enough to
                    // show these updates.
                    adapter.notifyDataSetChanged();

                    break;
            }
        }
    }
}
