/*
 * Tab where the user types a skytag and invites that user to the hub given through newInstance.
 * Sending stores the skytag as the single pending one, hides the keyboard, shows progress with the
 * input disabled, and asks Core to send the invite. A local receiver, registered between onResume
 * and onPause, matches result broadcasts by hub id and that skytag. It then ends loading, clears
 * the field on success and shows a toast chosen by the error code.
 */
package ru.oblerex.asteriumapp.invite_to_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.friends.FriendListAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SkytagInviteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SkytagInviteFragment extends Fragment implements
        View.OnClickListener, FriendListAdapter.OnFriendMenuListener {

    /**
     * Read from the fragment arguments in onCreate; onResume and the receiver use hub.id without a
     * null check, so the fragment must be created through newInstance.
     */
    private DeviceBase hub;
    private InviteListener listener;
    /**
     * Only one skytag is tracked. If a second is sent before the first replies, the first one's
     * result no longer matches and is ignored.
     */
    private String pendingSkytag = null;
    private SkytagInviteReceiver receiver;

    public SkytagInviteFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SkytagInviteFragment.
     */
    public static SkytagInviteFragment newInstance(DeviceBase hub) {
        SkytagInviteFragment fragment = new SkytagInviteFragment();
        Bundle args = new Bundle();

        // Keeping the hub in the arguments bundle, not only in a field, lets the framework restore
        // it when it recreates the fragment.
        args.putSerializable("hubInfo",hub);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hub = (DeviceBase) getArguments().getSerializable("hubInfo");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_skytag_invite_to_hub, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_INVITE_SENT");
        filter.addAction("Oblerex.Core.HUB_INVITE_SEND_FAILED");
        receiver = new SkytagInviteReceiver();
        // Registered on resume and unregistered on pause, so results that arrive while paused are
        // not seen. The loading state is therefore taken from Core: it stays on only while an
        // invite for this hub is still in flight.
        MyApp.registerLocal(receiver, filter);
        setLoading(Core.getInstance().isInvitePending(hub.id));

        // The view exists here because onCreateView runs before onResume, so the button can be
        // found and wired.
        getView().findViewById(R.id.btnInvite).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    public void sendInvite(View view) {
        // The text is taken as typed, with no trimming, so leading or trailing spaces count toward
        // the length check and are sent with the skytag.
        String skytag = ((EditText) getView().findViewById(R.id.teSkytag)).getText().toString();
        // Example: "abcd" (4 characters) shows the too-short toast and sends nothing, while
        // "abcde" passes.
        if (skytag.length() < 5) {
            Toast.makeText(getActivity(), R.string.abc_toast_too_short_skytag, Toast.LENGTH_SHORT).show();
        } else {
            // Stored before the send so that the result broadcast can be matched against it.
            pendingSkytag = skytag;
            OblerexHelper.hideKeyboard(getActivity());
            setLoading(true);

            Core.getInstance().sendHubInvite(skytag, hub.id);
        }
    }

    /**
     * Progress uses INVISIBLE rather than GONE, so the layout does not shift when loading toggles.
     * The view must exist, which holds from onResume onward.
     */
    public void setLoading(boolean loading){
        getView().findViewById(R.id.progress).setVisibility(loading?View.VISIBLE:View.INVISIBLE);
        getView().findViewById(R.id.teSkytag).setEnabled(!loading);
        getView().findViewById(R.id.btnInvite).setEnabled(!loading);
    }

    @Override
    public void onClick(View view) {
        // Only btnInvite is given this listener, so every click here means a send.
        sendInvite(view);
    }

    @Override
    public void onFriendMenuClick(String skytag, View itemView) {
    }

    public interface InviteListener {
    }

    private class SkytagInviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            long hubId = intent.getLongExtra("hubId", 0);
            if (hubId == hub.id) {  //наш хаб
                String skytag = intent.getStringExtra("skytag");
                // pendingSkytag is null until the first send, so no broadcast matches before then;
                // the null check on skytag keeps equals from being called on null.
                if (skytag != null && skytag.equals(pendingSkytag)) {  //наш скайтаг
                    switch (action) {
                        case "Oblerex.Core.HUB_INVITE_SENT":
                            ((EditText)getView().findViewById(R.id.teSkytag)).getText().clear();
                            setLoading(false);
                            Toast.makeText(context,
                                getString(R.string.abc_toast_hub_invite_sent, skytag),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case "Oblerex.Core.HUB_INVITE_SEND_FAILED":
                            // Loading ends on both outcomes, which enables the input and button
                            // again.
                            setLoading(false);
                            // A missing error extra reads as 0 and goes to the default toast.
                            int error = intent.getIntExtra("error", 0);
                            switch (error) {
                                // the user rejected the offer
                                case 9002:
                                    Toast.makeText(context, getString(
                                        R.string.abc_toast_user_reject_offer, skytag),
                                        Toast.LENGTH_SHORT).show();
                                    break;
                                // the invite was already sent
                                case 7001:
                                case 8006:
                                    Toast.makeText(context, getString(
                                        R.string.abc_toast_hub_invite_already_sent, skytag),
                                        Toast.LENGTH_SHORT).show();
                                    break;
                                // the hub has reached its user limit
                                case 7005:
                                    Toast.makeText(context,
                                        R.string.abc_toast_hub_user_limit_reached, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    // Unlisted codes are formatted into the message so that the
                                    // user sees the number.
                                    Toast.makeText(context, getString(R.string.abc_fail_to_accept_hub_invite, error),
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            }
        }
    }
}
