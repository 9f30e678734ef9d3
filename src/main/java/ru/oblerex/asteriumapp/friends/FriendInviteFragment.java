/*
 * Takes a skytag from the field, asks Core to send a friendship request, and waits for Core's
 * local broadcast about that skytag. While it waits, the field and button are disabled. A matching
 * result clears pendingSkytag, re-enables the form and shows a toast for success, for a user who
 * refuses requests, or for a generic failure. The receiver listens only between onResume and
 * onPause.
 */
package ru.oblerex.asteriumapp.friends;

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
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Sends a friendship request to the skytag typed in, or given as the "skytag" argument.
 */
public class FriendInviteFragment extends Fragment implements View.OnClickListener {

    /**
     * The skytag of the request in flight; results for other skytags are ignored.
     */
    private String pendingSkytag = null;
    /**
     * A new receiver is made on each resume and unregistered on pause, so it only hears broadcasts
     * while the fragment is in the foreground.
     */
    private InviteReceiver receiver;

    /**
     * The skytag is kept in the arguments, which survive recreation; a null skytag leaves the
     * field empty.
     */
    public static FriendInviteFragment newInstance(String skytag) {
        FriendInviteFragment fragment = new FriendInviteFragment();
        Bundle args = new Bundle();
        args.putString("skytag", skytag);
        fragment.setArguments(args);
        return fragment;
    }

    public FriendInviteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_invite, container, false);
        // Both checks are needed because the arguments may be missing, or may hold a null skytag,
        // as newInstance(null) gives.
        if (getArguments() != null && getArguments().getString("skytag") != null) {
            ((EditText) view.findViewById(R.id.teSkytag)).setText(getArguments().getString("skytag"));
        }
        view.findViewById(R.id.btnInvite).setOnClickListener(this);
        return view;
    }

    /**
     * Puts a skytag into the field, e.g. when the screen is opened again for another user.
     */
    public void setSkytag(String skytag) {
        // With a view, the text goes straight into the field. Before the view exists, it goes into
        // the arguments, which onCreateView reads. With neither, the value is dropped.
        if (getView() != null) {
            ((EditText) getView().findViewById(R.id.teSkytag)).setText(skytag);
        } else if (getArguments() != null) {
            getArguments().putString("skytag", skytag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new InviteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
        MyApp.registerLocal(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    public void onClick(View view) {
        // The text is trimmed, so " bob " is sent as "bob", and a field holding only spaces sends
        // nothing.
        String skytag = ((EditText) getView().findViewById(R.id.teSkytag)).getText().toString().trim();
        if (skytag.length() > 0) {
            pendingSkytag = skytag;
            OblerexHelper.hideKeyboard(getActivity());
            // The form stays disabled until a matching result arrives, so no second request for
            // another skytag can replace pendingSkytag in the meantime.
            setLoading(true);
            Core.getInstance().sendFriendshipRequest(skytag);
        }
    }

    /**
     * Needs the view to exist; it is called only from a click or after the receiver has checked
     * getView.
     */
    private void setLoading(boolean loading) {
        getView().findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        getView().findViewById(R.id.teSkytag).setEnabled(!loading);
        getView().findViewById(R.id.btnInvite).setEnabled(!loading);
    }

    private class InviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String skytag = intent.getStringExtra("skytag");
            // Results are dropped when the view is gone, when they carry no skytag, or when they
            // belong to another request; with "bob" pending, a result for "ann" changes nothing.
            if (getView() == null || skytag == null || !skytag.equals(pendingSkytag)) return;

            // Cleared first, so a repeated broadcast for the same skytag is ignored.
            pendingSkytag = null;
            setLoading(false);
            switch (intent.getAction()) {
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT":
                    ((EditText) getView().findViewById(R.id.teSkytag)).getText().clear();
                    Toast.makeText(context, getString(R.string.abc_toast_friendship_invite_sent, skytag), Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED":
                    // 9002: the user does not accept friendship requests
                    if (9002 == intent.getIntExtra("error", 0)) {
                        Toast.makeText(context, getString(R.string.abc_toast_user_disallow_friendship_requests, skytag), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.abc_toast_friendship_request_send_failed, skytag), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
