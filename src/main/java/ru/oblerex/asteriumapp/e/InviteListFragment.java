/*
 * Shows incoming hub invites and keeps the list in step with Core through local broadcasts. While
 * the fragment is resumed, an InviteReceiver is registered and a load is requested from Core; the
 * arrival broadcast brings a fresh map, which replaces the held one, gets a new adapter and hides
 * the loader. Accept and decline results either redraw the rows or drop the invite from the map by
 * hub id, and a reconnect or a new invitation triggers a full reload.
 */
package ru.oblerex.asteriumapp.e;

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
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class InviteListFragment extends Fragment {
    private boolean loaded = false;
    /**
     * Replaced outright when a new list arrives, which is why each change below builds a new
     * adapter over whatever map is current.
     */
    private Map<Long, PendingInvite> invites = new ConcurrentHashMap<Long, PendingInvite>();
    private InviteListAdapter adapter = new InviteListAdapter(null, invites);
    private InviteReceiver receiver;

    public InviteListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_incom_invite_list, container, false);

        ensureLoaded();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on each resume and unregistered on pause, so broadcasts reach the
        // fragment only while it is resumed.
        receiver = new InviteReceiver();
        IntentFilter intents = new IntentFilter();
        intents.addAction("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED");
        intents.addAction("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPT_FAILED");
        intents.addAction("Oblerex.Core.INCOMING_HUB_INVITE_DECLINE_FAILED");
        intents.addAction("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED");
        intents.addAction("Oblerex.Core.INCOMING_HUB_INVITE_DECLINED");
        intents.addAction("Oblerex.Core.NEW_HUB_INVITATION");
        intents.addAction("Oblerex.Wire.CONNECTED");
        intents.addAction("Oblerex.Core.NEW_USER_STATE");
        intents.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        MyApp.registerLocal(receiver, intents);

        // The loader stays visible until INVITES_ARRIVED calls showLoader(false).
        showLoader(true);
        Core.getInstance().loadInvites();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    private void ensureLoaded() {
        if(loaded) return;

    }

    private void showLoader(boolean show) {
        // The empty label is updated first and then forced hidden while loading, so it can only
        // appear once loading ends with an empty map.
        updateEmptyLabel();
        if(show) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoIncomInvites).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyLabel() {
        boolean show = invites.size() <= 0 ;
        getView().findViewById(R.id.lbNoIncomInvites).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class InviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while there is no view, and the branches below look views up,
            // so those broadcasts are dropped.
            if(getView() == null) return;
            ListView listView;
            switch (intent.getAction()) {
                case "Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED":
                    listView = (ListView) getView().findViewById(R.id.hubIncomInviteListView);
                    InviteList invitesWrapper = (InviteList) intent.getSerializableExtra("list");
                    // The deserialized map replaces the held one, but the old adapter still points
                    // at the previous map, so a new adapter is set on the list.
                    invites = invitesWrapper.getInvites();
                    adapter = new InviteListAdapter(getActivity(), invites);
                    listView.setAdapter(adapter);

                    showLoader(false);
                    break;
                case "Oblerex.Core.INCOMING_HUB_INVITE_ACCEPT_FAILED":
                    // A missing error extra reads as 0. Code 7005 gets its own user-limit message,
                    // and any other code is put into the generic failure text.
                    int errcode = intent.getIntExtra("error", 0);
                    switch (errcode) {
                        case 7005:
                            Toast.makeText(getActivity(), R.string.abc_toast_hub_user_limit_reached, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), getString(R.string.abc_fail_to_accept_hub_invite, errcode), Toast.LENGTH_LONG).show();
                    }
                    // Redrawing makes each row re-read Core's pending state, so the buttons come
                    // back once Core stops reporting the invite as pending.
                    adapter.notifyDataSetChanged();
                    break;
                case "Oblerex.Core.INCOMING_HUB_INVITE_DECLINE_FAILED":
                    adapter.notifyDataSetChanged();
                    break;
                case "Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED":
                    // Only an accepted invite reloads hubs; both cases then remove the invite
                    // below.
                    Core.getInstance().loadHubs();
                    // falls through: an accepted invite leaves the list as well
                case "Oblerex.Core.INCOMING_HUB_INVITE_DECLINED":
                    listView = (ListView) getView().findViewById(R.id.hubIncomInviteListView);
                    // A missing extra yields 0. remove boxes the long to a Long, which matches the
                    // map's key type; an int here would box to an Integer and match no key.
                    final long hubId = intent.getLongExtra("hubId", 0);
                    invites.remove(hubId);
                    adapter = new InviteListAdapter(getActivity(), invites);
                    listView.setAdapter(adapter);
                    updateEmptyLabel();
                    adapter.notifyDataSetChanged();
                    break;
                case "Oblerex.Core.NEW_HUB_INVITATION":
                    // A new invitation reloads the whole list, with the loader shown until it
                    // arrives.
                    showLoader(true);
                    Core.getInstance().loadInvites();
                    break;
                case "Oblerex.Wire.CONNECTED":
                    showLoader(true);
                    Core.getInstance().loadInvites();
                    break;

                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                    // getView reads photos and online state from the store and the avatar cache,
                    // so a redraw is enough to show the change.
                    adapter.notifyDataSetChanged();
                    break;
                case "Oblerex.Core.NEW_USER_STATE":
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
