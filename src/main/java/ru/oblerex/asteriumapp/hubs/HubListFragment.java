package ru.oblerex.asteriumapp.hubs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.core.FeatureGate;
import ru.oblerex.asteriumapp.create_hub.CreateNewHubActivity;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Host activity must implement HubListFragmentListener (checked in onAttach).
 */
public class HubListFragment extends Fragment implements HubListAdapter.HubItemMenuListener {

    private HubListReceiver receiver;
    private HubListFragmentListener listener;
    /**
     * Empty placeholder until a hub list broadcast arrives; its null context makes its loadHubs do
     * nothing, so the notifyDataSetChanged calls in the receiver have an adapter to act on before
     * the real one exists.
     */
    private HubListAdapter adapter = new HubListAdapter(null, null);
    /**
     * Keeps the fragment as the menu listener so the receiver's inner code can hand it to the new
     * adapter.
     */
    private HubListAdapter.HubItemMenuListener itemMenuListener = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_list, container, false);
        ListView hubListView = (ListView) view.findViewById(R.id.hubListView);

        FloatingActionButton actionCreateNewHub = (FloatingActionButton)view.findViewById(R.id.action_create_new_hub);
        actionCreateNewHub.attachToListView(hubListView);
        actionCreateNewHub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), CreateNewHubActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on each resume, so the create button follows the gate's current state.
        FeatureGate.applyVisibility(getView().findViewById(R.id.action_create_new_hub));

        // A new receiver is registered on every resume and unregistered in onPause, so hub
        // broadcasts reach the list only while the fragment is resumed.
        receiver = new HubListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.HUB_LIST_ARRIVED");
        filter.addAction("Oblerex.Core.HUB_LIST_FAILED");
        filter.addAction("Oblerex.Core.SUBSCRIBED_FOR_HUB");
        filter.addAction("Oblerex.Core.UNSUBSCRIBED_FROM_HUB");
        filter.addAction("Oblerex.Core.HUB_SUBSCRIPTION_FAILED");
        filter.addAction("Oblerex.Core.HUB_UNSUBSCRIPTION_FAILED");
        MyApp.registerLocal(receiver, filter);

        // Needs the view from onCreateView; the loader stays up until Core answers with
        // HUB_LIST_ARRIVED or HUB_LIST_FAILED.
        setLoading(true);
        Core.getInstance().loadHubs();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (HubListFragmentListener) context;
        } catch (ClassCastException e) {
            // Fails fast on attach so onHubSelected can later be called without a type check.
            throw new ClassCastException(context.toString()
                    + " must implement HubListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onHubMenuClick(final DeviceBase hub, View view) {
        final PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        // Hubs the user owns get a different menu resource from other hubs.
        inflater.inflate(hub.myOwn ? R.menu.menu_hub_list_item_my_own : R.menu.menu_hub_list_item,
                popup.getMenu());

        Menu menu = popup.getMenu();
        // Each gated item goes through FeatureGate after inflation, before the menu is shown.
        FeatureGate.applyToMenuItem(menu.findItem(R.id.action_hub_invite));
        FeatureGate.applyToMenuItem(menu.findItem(R.id.action_leave_hub));
        FeatureGate.applyToMenuItem(menu.findItem(R.id.action_delete_hub));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the item handled; unknown ids return false.
                switch(item.getItemId()){
                    case R.id.action_my_object_sharing:
                        // Passes 1 here, while a plain row tap (HubsActivity.onHubSelected) passes
                        // 0.
                        OblerexHelper.openHub(getActivity().getApplicationContext(), hub.id, 1);
                        return true;
                    case R.id.action_leave_hub:
                        confirmLeave(hub);
                        return true;
                    case R.id.action_delete_hub:
                        confirmDelete(hub);
                        return true;
                    case R.id.action_hub_invite:
                        OblerexHelper.openInviteToHub(getActivity().getApplicationContext(), hub);
                        return true;
                    case R.id.action_setup_hub:
                        OblerexHelper.openSetupHub(getActivity(), hub);
                        return true;
                    case R.id.action_extend_hub:
                        OblerexHelper.openHubExtension(getActivity(), hub);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    private void confirmDelete(final DeviceBase hub){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.abc_confirmation_dialog_title)
                .setMessage(getString(R.string.abc_hub_deletion_confirmation, hub.name))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is requested only from the positive button; the negative button
                        // has no listener and just closes the dialog.
                        Core.getInstance().deleteHub(hub.id);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        // On SDK versions above 11 the theme's alert icon attribute is set after the fixed icon
        // and replaces it.
        if(Build.VERSION.SDK_INT > 11)
            builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.show();
    }

    private void confirmLeave(final DeviceBase hub){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.abc_confirmation_dialog_title)
                .setMessage(getString(R.string.abc_hub_leaving_confirmation, hub.name))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving is requested only after the user confirms; the list updates
                        // later through the UNSUBSCRIBED_FROM_HUB or HUB_UNSUBSCRIPTION_FAILED
                        // broadcast.
                        Core.getInstance().leaveHub(hub.id);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        if(Build.VERSION.SDK_INT > 11)
            builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.show();
    }

    public interface HubListFragmentListener {
        public void onHubSelected(DeviceBase hub);
    }

    private class HubListReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that come after the view is gone are ignored, since every branch below
            // touches views.
            if(getView() != null) {

                switch (intent.getAction()) {
                    case "Oblerex.Core.HUB_LIST_ARRIVED":
                    // A failed load takes the same path as a successful one: the list is rebuilt
                    // from whatever Core holds and the loader is hidden.
                    case "Oblerex.Core.HUB_LIST_FAILED":
                        final ListView hubListView = (ListView) getView().findViewById(R.id.hubListView);
                        // A new adapter is built each time so it snapshots Core's current hubs;
                        // the click listener reads the adapter field when the click happens, so it
                        // always uses the latest adapter.
                        adapter = new HubListAdapter(getActivity(), itemMenuListener);
                        hubListView.setAdapter(adapter);
                        hubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                listener.onHubSelected((DeviceBase) adapter.getItem(position));
                            }
                        });
                        setLoading(false);
                        break;
                    case "Oblerex.Core.SUBSCRIBED_FOR_HUB":
                        // The empty label is updated before the rows, from Core's hub count.
                        refreshEmptyState();
                        adapter.notifyDataSetChanged();
                        break;
                    case "Oblerex.Core.UNSUBSCRIBED_FROM_HUB":
                        refreshEmptyState();
                        adapter.notifyDataSetChanged();
                        break;
                    case "Oblerex.Core.HUB_SUBSCRIPTION_FAILED":
                        // the list is refreshed even when (un)subscribing failed
                        adapter.notifyDataSetChanged();
                        break;
                    case "Oblerex.Core.HUB_UNSUBSCRIPTION_FAILED":
                        adapter.notifyDataSetChanged();
                        break;
                    case "Oblerex.Wire.CONNECTED":
                        // After a reconnect the whole list is fetched again, with the loader shown
                        // until the list broadcast arrives.
                        setLoading(true);
                        Core.getInstance().loadHubs();
                        break;
                }
            }
        }
    }

    private void setLoading(boolean value){
        // Sets the empty label first; when loading, it is then hidden so the label and loader
        // never show together, and when not loading the label stays as just set.
        refreshEmptyState();
        if(value){
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoHubs).setVisibility(View.GONE);
        }
        else{
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void refreshEmptyState(){
        // For example, with 0 hubs in Core the label is shown, and with 2 it is hidden.
        getView().findViewById(R.id.lbNoHubs).setVisibility(Core.getInstance().getHubs().size() > 0 ? View.GONE : View.VISIBLE);
    }
}
