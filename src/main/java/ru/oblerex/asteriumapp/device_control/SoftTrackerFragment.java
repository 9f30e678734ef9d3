package ru.oblerex.asteriumapp.device_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.AppPrefs;

/**
 * Control panel for one object's location clarification and remote tracker. Each request disables
 * its buttons and shows a spinner. The matching result broadcast re-enables them and shows a
 * toast, and it is received only while resumed.
 */
public class SoftTrackerFragment extends Fragment {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, HH:mm");
    private TrackerEventReceiver receiver;
    private long objectId;
    private boolean allowSetup;

    /**
     * The keys "oid" and "allowSetup" must match the ones read in onCreate.
     */
    public static SoftTrackerFragment newInstance(long oid, boolean allowSetup) {
        SoftTrackerFragment frag = new SoftTrackerFragment();
        Bundle args = new Bundle();
        args.putLong("oid", oid);
        args.putBoolean("allowSetup", allowSetup);
        frag.setArguments(args);
        return frag;
    }

    public SoftTrackerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Expects arguments set by newInstance.
        objectId = args.getLong("oid");
        allowSetup = args.getBoolean("allowSetup");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_soft_tracker, container, false);
        // When the object is not found, the layout is returned with no listeners bound.
        Device device = Core.getInstance().getObject(objectId);
        if(device != null) {
            view.findViewById(R.id.btnClarifyLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays busy until OBJECT_LOCATION_CLARIFIED or OBJECT_LOCATION_FAILED
                    // arrives.
                    setClarifyBusy(true);
                    Core.getInstance().clarifyLocation(objectId, false);
                }
            });
            view.findViewById(R.id.btnStealthClarifyLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When hasLastUpdate is true, the stealth request goes out directly. Otherwise
                    // it is charged at the STEALTH_PING price, and if no price is returned the tap
                    // does nothing.
                    if(Core.getInstance().hasLastUpdate()) {
                        setStealthClarifyBusy(true);
                        Core.getInstance().clarifyLocation(objectId, true);
                    } else {
                        Long stealthPingPrice = Core.getInstance().getIdForName("STEALTH_PING");
                        if(stealthPingPrice != null) {
                            // When the balance is below the price, only the insufficient-funds
                            // dialog is shown.
                            if(Core.getInstance().getFirstHub() == null || Core.getInstance().getFirstHub().balance < stealthPingPrice) {
                                OblerexHelper.showInsufficientFundsDialog(getContext(), Core.getInstance().getFirstHub(), stealthPingPrice);
                            } else {
                                // Busy state is set only in onComplete, so dismissing the confirm
                                // leaves both buttons enabled.
                                OblerexHelper.showPurchaseConfirm(getContext(), Core.getInstance().getFirstHub(), stealthPingPrice, "STEALTH_PING", new Callback() {
                                    @Override
                                    public void onComplete() {
                                        setStealthClarifyBusy(true);
                                        Core.getInstance().clarifyLocation(objectId, true);
                                    }
                                });
                            }
                        }
                    }
                }
            });

            // The owner pane shows for own objects and for objects tagged
            // OBJECT_REMOTE_CONTROL.
            boolean showOwner = device.myOwn || device.isActionAllowed("OBJECT_REMOTE_CONTROL");
            view.findViewById(R.id.paneOwner).setVisibility(showOwner ? View.VISIBLE : View.GONE);
            EditText teTrackDuration = (EditText) view.findViewById(R.id.teTrackDuration);
            teTrackDuration.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Saves the duration on every editor action. Returning false lets the default
                    // action handling continue.
                    AppPrefs.getInstance().setTrackDuration(objectId, getTrackDuration());
                    return false;
                }
            });

            if(!Core.getInstance().hasLastUpdate()) {
                // turn to read-only mode
                teTrackDuration.setKeyListener(null);
                teTrackDuration.setFocusable(false);
            }

            view.findViewById(R.id.btnEnableTracker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTrackerEnableBusy(true);
                    // The duration is read from the field at tap time and is 0 when blank.
                    Core.getInstance().setRemoteTracker(objectId, true, getTrackDuration());
                }
            });

            view.findViewById(R.id.btnDisableTracker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTrackerDisableBusy(true);
                    Core.getInstance().setRemoteTracker(objectId, false, getTrackDuration());
                }
            });

            OblerexHelper.bindObjectButton(view, objectId, allowSetup);
        }
        return view;
    }

    private class TrackerEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The busy setters dereference getView, so events arriving without a view are dropped.
            if(getView() != null) {
                switch(intent.getAction()) {
                    case "Oblerex.Core.OBJECT_LOCATION_CLARIFIED":
                        // Both busy states are cleared because this one action answers both normal
                        // and stealth requests.
                        setClarifyBusy(false);
                        setStealthClarifyBusy(false);
                        Toast.makeText(
                                getContext(),
                                R.string.abc_toast_location_clarification,
                                Toast.LENGTH_SHORT
                        ).show();
                        break;

                    case "Oblerex.Core.OBJECT_LOCATION_FAILED":
                        setClarifyBusy(false);
                        setStealthClarifyBusy(false);
                        // A missing "error" extra reads as 0 and falls to the generic message, as
                        // does any code not listed.
                        int clarifyErr = intent.getIntExtra("error", 0);
                        String clarifyErrorMessage;
                        switch (clarifyErr) {
                            case 6100:
                                clarifyErrorMessage = getString(R.string.abc_toast_not_enough_money);
                                break;
                            case 4001:
                                clarifyErrorMessage = getString(R.string.abc_unable_to_send_request);
                                break;
                            case 8007:
                                clarifyErrorMessage = getString(R.string.abc_too_frequent_requests);
                                break;

                            default:
                                clarifyErrorMessage = getString(R.string.abc_fail_to_clarify_location);
                        }
                        Toast.makeText(
                                getContext(),
                                clarifyErrorMessage,
                                Toast.LENGTH_SHORT
                        ).show();
                        break;

                    case "Oblerex.Core.REMOTE_TRACKER_ENABLED":
                        // Enable and disable results share this action. A missing "enable" extra
                        // shows the turn-off message.
                        boolean enableTracker = intent.getBooleanExtra("enable", false);
                        setTrackerEnableBusy(false);
                        setTrackerDisableBusy(false);
                        Toast.makeText(
                                getContext(),
                                enableTracker ? getString(R.string.abc_remote_tracker_enabled) : getString(R.string.abc_turn_off_request_was_sent),
                                Toast.LENGTH_SHORT
                        ).show();
                        break;

                    case "Oblerex.Core.REMOTE_TRACKER_FAILED":
                        boolean enableFailed = intent.getBooleanExtra("enable", false);
                        setTrackerEnableBusy(false);
                        setTrackerDisableBusy(false);
                        int trackerErrorCode = intent.getIntExtra("error", 0);
                        Toast.makeText(
                                getContext(),
                                R.string.abc_realtime_tracking_unavailable,
                                Toast.LENGTH_SHORT
                        ).show();
                        break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // A fresh receiver is registered each time. onPause unregisters it, so results arriving
        // while paused are not seen here.
        receiver = new TrackerEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.OBJECT_LOCATION_CLARIFIED");
        intentFilter.addAction("Oblerex.Core.OBJECT_LOCATION_FAILED");
        intentFilter.addAction("Oblerex.Core.REMOTE_TRACKER_ENABLED");
        intentFilter.addAction("Oblerex.Core.REMOTE_TRACKER_FAILED");
        MyApp.registerLocal(receiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        MyApp.unregisterLocal(receiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Both clarify buttons are disabled so a normal and a stealth request cannot overlap; only the
     * normal spinner is toggled. Requires a view.
     */
    private void setClarifyBusy(boolean isBusy) {
        getView().findViewById(R.id.btnClarifyLocation).setEnabled(!isBusy);
        getView().findViewById(R.id.btnStealthClarifyLocation).setEnabled(!isBusy);
        getView().findViewById(R.id.progressClarifyLocation).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    /**
     * Same locking as setClarifyBusy, but toggles the stealth spinner.
     */
    private void setStealthClarifyBusy(boolean isBusy) {
        getView().findViewById(R.id.btnStealthClarifyLocation).setEnabled(!isBusy);
        getView().findViewById(R.id.btnClarifyLocation).setEnabled(!isBusy);
        getView().findViewById(R.id.progressStealthClarifyLocation).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    /**
     * Busy state of the request enabling the remote tracker
     * @param isBusy true when call in progress and UI become busy
     */
    private void setTrackerEnableBusy(boolean isBusy) {
        // Both tracker buttons lock together, so enable and disable cannot overlap.
        getView().findViewById(R.id.btnEnableTracker).setEnabled(!isBusy);
        getView().findViewById(R.id.btnDisableTracker).setEnabled(!isBusy);
        getView().findViewById(R.id.progressEnableTracker).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    private void setTrackerDisableBusy(boolean isBusy) {
        getView().findViewById(R.id.btnEnableTracker).setEnabled(!isBusy);
        getView().findViewById(R.id.btnDisableTracker).setEnabled(!isBusy);
        getView().findViewById(R.id.progressDisableTracker).setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    /**
     * Blank or whitespace-only input gives 0; otherwise the text is parsed as base 10, so "15"
     * gives 15.
     */
    public long getTrackDuration() {
        EditText inputTrackDuration= (EditText) getView().findViewById(R.id.teTrackDuration);
        if (inputTrackDuration.getText().toString().trim().length()<1)
        {return 0;}
        return Long.parseLong(inputTrackDuration.getText().toString().trim(),10);
    }
}
