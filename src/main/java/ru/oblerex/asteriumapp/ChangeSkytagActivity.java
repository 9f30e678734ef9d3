/*
 * Lets the user set a first skytag, prefilled from Core's API host value, or edit the current one
 * when the intent carries edit=true. onClickApply validates the text and calls Core.changeSkytag.
 * An edit with no free changes left goes through a purchase confirmation first. Core answers
 * through local broadcasts handled by SkytagReceiver, registered between onResume and onPause.
 * Success opens MapsActivity, failure re-enables the form with a message, and free-count and
 * price-list arrivals refresh the price bar through updatePrice.
 */
package ru.oblerex.asteriumapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class ChangeSkytagActivity extends BaseActivity {
    /**
     * Read once from the "edit" intent extra; it decides the prefill, whether a change can be paid
     * and whether the price bar shows.
     */
    private boolean editMode = false;
    private String currentSkytag;
    /**
     * Free edits left, as last reported by Core. It stays 0 until FREE_SKYTAG_CHANGE_COUNT_ARRIVED
     * comes in, and 0 makes an edit a paid change.
     */
    private long freeChangeCount = 0;

    private SkytagReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_skytag);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        editMode = getIntent().getBooleanExtra("edit", false);
        // Outside edit mode the field is prefilled from Core's API host with every '#' turned into
        // '_', so the prefill passes the '#' check in onClickApply.
        if (editMode) {
            currentSkytag = OblerexHelper.stripSkytagSuffix(Core.getInstance().getMySkytag());
            if (currentSkytag != null) {
                ((EditText) findViewById(R.id.teNewSkytag)).setText(currentSkytag);
            }
        }
        else if (Core.getInstance().getApiHost() != null) {
            ((EditText) this.findViewById(R.id.teNewSkytag)).setText(Core.getInstance().getApiHost().replace("#", "_"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Either way the activity finishes here without calling super.onBackPressed.
        if (Core.getInstance().getMySkytag() == null) {
            // user tries to exit without applying new skytag
            OblerexHelper.logout(getApplicationContext(), false);
        }

        finish();
    }

    public void onClickApply(View view) {
        // Trimmed, so whitespace-only input counts as empty; for example "  " fails the length
        // check.
        final String newSkytag = ((EditText) findViewById(R.id.teNewSkytag)).getText().toString().trim();
        if (newSkytag.length() < 1) {
            Toast.makeText(this, R.string.abc_toast_type_longer_name, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (newSkytag.contains("#")) {
            Toast.makeText(this, R.string.abc_toast_exclude_sharp_from_skytag, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only edits are compared; a first skytag may be any valid name.
        if (editMode && newSkytag.equals(currentSkytag)) {
            Utils.showAlert(this, getString(R.string.abc_error), getString(R.string.abc_type_different_name));
            return;
        }

        // no free changes left: the change has to be paid for
        boolean paidChange = editMode && 0 == freeChangeCount;
        // With no price known for CHANGE_SKYTAG, a paid change does nothing at all: no dialog and
        // no request.
        if (paidChange) {
            // The value getIdForName returns for CHANGE_SKYTAG is used as the price, checked
            // against and formatted with the first hub's balance.
            Long price = Core.getInstance().getIdForName("CHANGE_SKYTAG");
            if (price != null) {
                // When the balance is below the price, only the insufficient-funds dialog is
                // shown.
                if (Core.getInstance().getFirstHub().balance < price) {
                    OblerexHelper.showInsufficientFundsDialog(this, Core.getInstance().getFirstHub(), price);
                }
                else {
                    OblerexHelper.showPurchaseConfirm(this, Core.getInstance().getFirstHub(), price, "CHANGE_SKYTAG",
                            new Callback() {
                                @Override
                                public void onComplete() {
                                    // After a confirmed purchase the form stays locked until Core
                                    // broadcasts success or failure; true marks the change as
                                    // paid.
                                    setBusy(true);
                                    Core.getInstance().changeSkytag(true, newSkytag);
                                }
                            });
                }
            }
        }
        else {
            // First skytags and free edits go straight to Core with false.
            setBusy(true);
            Core.getInstance().changeSkytag(false, newSkytag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver on each resume, paired with the unregister in onPause.
        receiver = new SkytagReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.SKYTAG_CHANGE_FAILED");
        filter.addAction("Oblerex.Core.SKYTAG_CHANGED");
        filter.addAction("Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");
        MyApp.registerLocal(receiver, filter);

        updatePrice();

        // Shows the spinner in place of the count until Core reports it.
        if (editMode) {
            setFreeSlots(null);
            Core.getInstance().requestFreeSkytagChangeCount();
        }

        Core.getInstance().loadPriceList();

        // Clears any busy state left from before a pause, since broadcasts sent while unregistered
        // were not received.
        setBusy(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApp.unregisterLocal(receiver);
    }

    /**
     * null means loading: the spinner shows and the label gets an empty count. Any other value
     * hides the spinner.
     */
    private void setFreeSlots(String count) {
        findViewById(R.id.progressbar).setVisibility(count == null ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.lbFreeSlots)).setText(getString(R.string.abc_free_skytag_changes, count == null ? "" : count));
    }

    private class SkytagReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.SKYTAG_CHANGED":
                    // The new skytag from the broadcast is shown, then MapsActivity replaces this
                    // screen.
                    String newSkytag = intent.getStringExtra("newSkytag");
                    Toast.makeText(ChangeSkytagActivity.this, getString(R.string.abc_toast_your_new_skytag) + newSkytag, Toast.LENGTH_LONG).show();

                    Intent mapsIntent = new Intent(getApplicationContext(), MapsActivity.class);
                    startActivity(mapsIntent);
                    ChangeSkytagActivity.this.finish();
                    break;

                case "Oblerex.Core.SKYTAG_CHANGE_FAILED":
                    setBusy(false);

                    // A missing error extra reads as 0 and gets the generic message; only 6100
                    // maps to the not-enough-money text.
                    int errorCode = intent.getIntExtra("error", 0);
                    String message;
                    switch (errorCode) {
                        case 6100:
                            message= getString(R.string.abc_toast_not_enough_money);
                            break;

                        default:
                            message=getString(R.string.abc_toast_unable_to_apply_skytag);
                            break;
                    }

                    Toast.makeText(ChangeSkytagActivity.this, message, Toast.LENGTH_LONG).show();
                    break;

                case "Oblerex.Wire.CONNECTED":
                    // After a reconnect the form is re-enabled and the free count is asked for
                    // again, with the spinner showing meanwhile.
                    setBusy(false);
                    setFreeSlots(null);
                    Core.getInstance().requestFreeSkytagChangeCount();
                    break;

                case "Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED":
                    // A missing freeCount extra reads as 0, which makes the next edit paid.
                    freeChangeCount = intent.getLongExtra("freeCount", 0);
                    setFreeSlots( ""+freeChangeCount);
                    updatePrice();
                    break;

                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    updatePrice();
                    break;
            }
        }
    }

    public void setBusy(boolean busy) {
        // INVISIBLE rather than GONE keeps the progress view's space, so the layout does not
        // shift.
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teNewSkytag).setEnabled(!busy);
        findViewById(R.id.btnApply).setEnabled(!busy);
    }

    private void updatePrice() {
        Long price = Core.getInstance().getIdForName("CHANGE_SKYTAG");
        // Price bar and free count show only in edit mode with a known price; otherwise the price
        // label keeps whatever text it had.
        boolean enabled = editMode && price != null;
        this.findViewById(R.id.priceBar).setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.freeCount).setVisibility(enabled ? View.VISIBLE : View.GONE);
        TextView lbPrice = (TextView)findViewById(R.id.lbPrice);
        if (enabled) {
            lbPrice.setText(OblerexHelper.formatBalance(this, Core.getInstance().getFirstHub(), price));
        }
    }
}
