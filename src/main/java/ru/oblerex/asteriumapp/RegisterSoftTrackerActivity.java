/*
 * Screen that registers this phone as a software tracker under a user-chosen name. While resumed
 * it listens for local broadcasts from Core and Wire and requests the free-slot count. That count
 * decides whether registration is free or paid and whether the price bar shows. A register tap
 * checks the phone-state permission and resolves the name. It then either registers directly or
 * goes through the balance check and purchase confirmation. The outcome broadcast either finishes
 * the screen or re-enables the form with an error toast.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.mobiletracker.TrackerWrapper;

public class RegisterSoftTrackerActivity extends BaseActivity {
    /**
     * Created anew on every resume and unregistered on pause, so broadcasts reach it only while
     * the screen is in the foreground.
     */
    private StatusReceiver receiver;
    /**
     * Stays 0 until the count arrives, so until then the screen treats registration as paid.
     */
    private long freeSlots = 0;
    /**
     * Non-null only while the password change started in onCreate is pending; either password
     * result broadcast dismisses and clears it.
     */
    private AlertDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_soft_tracker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // When changeSoftwarePassword returns true, a wait dialog stays up until a NEW_PASSWORD_OK
        // or NEW_PASSWORD_FAILED broadcast dismisses it.
        if (Core.getInstance().changeSoftwarePassword()) {
            progressDialog = OblerexHelper.createProgressDialog(this, getString(R.string.abc_please_wait), null, false, false);
            progressDialog.show();
        }
    }

    private void updatePrice() {
        // The value looked up for this name is both formatted for display and compared with the
        // hub balance; null hides the price bar.
        Long idForName = Core.getInstance().getIdForName("REGISTER_SOFT_TRACKER");
        // The price is shown only when there are no free slots left
        boolean showPrice = idForName != null && 0 == freeSlots;
        findViewById(R.id.priceBar).setVisibility(showPrice ? View.VISIBLE : View.GONE);
        TextView lbPrice = (TextView) findViewById(R.id.lbPrice);
        if (showPrice) {
            lbPrice.setText(OblerexHelper.formatBalance(this, Core.getInstance().getFirstHub(), idForName));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The name field is refilled on each resume with the stripped skytag, replacing any text
        // typed before the pause.
        String name = Core.getInstance().getMySkytag();
        name = OblerexHelper.stripSkytagSuffix(name);
        EditText teObjectName = (EditText) findViewById(R.id.teObjectName);
        teObjectName.setText(name);
        teObjectName.selectAll();

        receiver = new StatusReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction("Oblerex.Core.FREE_TRACKER_SLOTS_COUNT_ARRIVED");
        f.addAction("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED");
        f.addAction("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED");
        f.addAction("Oblerex.Wire.CONNECTED");
        f.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");
        f.addAction("Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_OK");
        f.addAction("Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_FAILED");
        MyApp.registerLocal(receiver, f);

        // The spinner is shown first and then the count is requested; the receiver replaces the
        // spinner once FREE_TRACKER_SLOTS_COUNT_ARRIVED comes in.
        showFreeSlots(null);
        Core.getInstance().requestFreeTrackerSlotsCount();
        // Restores the busy state if a registration is still running from before the pause.
        setBusy(Core.getInstance().isRegisteringTracker());
        // updatePrice runs now with whatever price list is loaded, and runs again on
        // PRICE_LIST_RECEIVED.
        Core.getInstance().loadPriceList();
        updatePrice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    /**
     * A null argument means the count is unknown: the spinner is shown and the label gets an empty
     * count.
     */
    private void showFreeSlots(String slots) {
        findViewById(R.id.progressbar).setVisibility(slots == null ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.lbFreeSlots)).setText(getString(R.string.abc_free_slots, (slots == null ? "" : slots)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    public void onRegisterClick(View view) {
        // Without READ_PHONE_STATE nothing is registered. The request uses code 102, and a grant
        // re-enters this method through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_phone_state_needed), new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            ActivityCompat.requestPermissions(RegisterSoftTrackerActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    102);
                        }
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        102);
            }
            return;
        }

        String name = ((EditText) findViewById(R.id.teObjectName)).getText().toString().trim();
        // A blank field falls back to the stripped skytag.
        if (name.length() < 1) {
            name = Core.getInstance().getMySkytag();
            name = OblerexHelper.stripSkytagSuffix(name);
        }

        // Zero free slots makes registration paid, and that includes a count that has not been
        // received yet.
        boolean paid = 0 == freeSlots;
        if (paid) {
            final String nm = name;
            Long idForName = Core.getInstance().getIdForName("REGISTER_SOFT_TRACKER");
            // With no value for REGISTER_SOFT_TRACKER, the paid path does nothing.
            if (idForName != null) {
                // When the balance is below idForName, only the insufficient-funds dialog is
                // shown and no registration is sent.
                if (Core.getInstance().getFirstHub().balance < idForName) {
                    OblerexHelper.showInsufficientFundsDialog(this, Core.getInstance().getFirstHub(), idForName);
                } else {
                    // Registration starts only after the purchase is confirmed; the callback then
                    // marks the form busy and registers with paid set to true.
                    OblerexHelper.showPurchaseConfirm(this, Core.getInstance().getFirstHub(), idForName, "REGISTER_SOFT_TRACKER", new Callback() {
                        @Override
                        public void onComplete() {
                            setBusy(true);
                            Core.getInstance().registerSoftwareTracker(true, nm);
                        }
                    });
                }
            }
        } else {
            setBusy(true);
            Core.getInstance().registerSoftwareTracker(false, name);
        }
    }

    /**
     * Busy shows the progress view and disables the name field and register button; INVISIBLE
     * rather than GONE keeps the view's space in the layout.
     */
    public void setBusy(boolean busy) {
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teObjectName).setEnabled(!busy);
        findViewById(R.id.btnRegister).setEnabled(!busy);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // onRegisterClick does not read its view argument, so null is passed.
                    onRegisterClick(null);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each case matches an action added to the filter in onResume.
            switch (intent.getAction()) {
                case "Oblerex.Core.FREE_TRACKER_SLOTS_COUNT_ARRIVED":
                    // A missing extra reads as 0, which makes the next register tap paid.
                    freeSlots = intent.getLongExtra("freeCount", 0);
                    showFreeSlots("" + freeSlots);
                    updatePrice();
                    break;
                // After a reconnect, the count is requested again with the spinner shown.
                case "Oblerex.Wire.CONNECTED":
                    showFreeSlots(null);
                    Core.getInstance().requestFreeTrackerSlotsCount();
                    break;
                case "Oblerex.Core.SOFTWARE_TRACKER_REGISTRED":
                    showFreeSlots(null);
                    Toast.makeText(RegisterSoftTrackerActivity.this, R.string.abc_toast_soft_tracker_successfully_registered, Toast.LENGTH_SHORT).show();
                    // The application context is used because the activity finishes right after.
                    TrackerWrapper.enableTracking(getApplicationContext());
                    finish();
                    break;
                case "Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED":
                    // Restores the last known count, clears busy, and maps the error code to a
                    // message. Unlisted codes are appended to the generic text; for example, 1234
                    // gives that text followed by 1234.
                    showFreeSlots("" + freeSlots);
                    setBusy(false);
                    String msg;
                    int error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case -1:
                            msg = getString(R.string.abc_toast_unable_to_get_uniq_device_id);
                            break;
                        case 8007:
                            msg = getString(R.string.abc_toast_device_id_already_registered);
                            break;
                        case 6000:
                            msg = getString(R.string.abc_toast_no_free_slots_for_soft_tracker);
                            break;
                        case 6100:
                            msg = getString(R.string.abc_toast_not_enough_money);
                            break;
                        default:
                            msg = getString(R.string.abc_toast_soft_tracker_reg_failed) + error;
                            break;
                    }
                    Toast.makeText(RegisterSoftTrackerActivity.this, msg, Toast.LENGTH_LONG).show();
                    break;
                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    updatePrice();
                    break;
                case "Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_FAILED":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case "Oblerex.Core.SOFTWARE_TRACKER_NEW_PASSWORD_OK":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The return value is ignored and the screen finishes either way.
                    DrawerHelper.ensureTrackingPermissions(RegisterSoftTrackerActivity.this);
                    finish();
                    break;
            }
        }
    }

}
