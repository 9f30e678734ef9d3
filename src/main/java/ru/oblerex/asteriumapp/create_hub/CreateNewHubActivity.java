/*
 * Screen for creating a hub from a typed name and description. The hub is made either from a free
 * slot or, when no free slot is known and Core has no last update, after a paid purchase
 * confirmation. On resume it registers a local receiver, asks Core for the free slot count and the
 * price list, and draws the price bar from what is known now. The receiver then drives the rest:
 * slot counts and prices redraw the display, success opens the new hub and closes the screen, and
 * failure re-enables the form with a message chosen by error code.
 */
package ru.oblerex.asteriumapp.create_hub;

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

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.Account;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.api.KeyValue;

public class CreateNewHubActivity
        extends BaseActivity {

    /**
     * Starts at 0, so until the slot count arrives a click takes the payment path unless Core has
     * a last update.
     */
    private long freeSlots = 0l;
    /**
     * Kept in a field so the success toast can name the hub.
     */
    private String hubName;
    private String hubDesc;
    private HubCreatedReceiver receiver;

    @Override
    protected void onPause(){
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Taken from Core, so returning to the screen while a creation is in flight keeps the form
        // disabled.
        setBusy(Core.getInstance().isCreatingHub());
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.NEW_HUB_CREATED");
        filter.addAction("Oblerex.Core.NEW_HUB_CREATION_FAILED");
        filter.addAction("Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED");
        filter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        // A fresh receiver is made on each resume, and onPause unregisters it, so only one is
        // registered at a time.
        receiver = new HubCreatedReceiver();
        MyApp.registerLocal(receiver, filter);
        // Both requests answer later, through the FREE_HUB_SLOTS_COUNT_ARRIVED and
        // PRICE_LIST_RECEIVED actions handled below.
        Core.getInstance().requestFreeHubSlotsCount();
        Core.getInstance().loadPriceList();
        updatePriceDisplay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_hub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        showFreeSlots(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * INVISIBLE keeps the progress view's layout space, so the form does not shift when it
     * toggles.
     */
    public void setBusy(boolean busy){
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teHubName).setEnabled(!busy);
        findViewById(R.id.teHubDesc).setEnabled(!busy);
        findViewById(R.id.btnCreateHub).setEnabled(!busy);
    }

    public void onCreateHubClick(View view) {
        hubName = ((EditText) findViewById(R.id.teHubName)).getText().toString();
        // Names under three characters are rejected, so "ab" stops here and "abc" passes. The
        // description is not checked.
        if (hubName.length() < 3){
            Toast.makeText(this, R.string.abc_toast_too_short_hub_name, Toast.LENGTH_LONG).show();
            return;
        }
        hubDesc = ((EditText) findViewById(R.id.teHubDesc)).getText().toString();
        final KeyValue keyValue = new KeyValue(hubName, hubDesc);
        boolean lastUpdate = Core.getInstance().hasLastUpdate();
        // no free slots left: the hub has to be paid for
        boolean needsPayment = freeSlots == 0l && !lastUpdate;
        if (needsPayment){
            Long price = Core.getInstance().getIdForName("CREATE_HUB");
            // When no CREATE_HUB price is known yet, the click ends here with no dialog and no
            // request.
            if (price != null){
                Account hub = Core.getInstance().getFirstHub();
                // When the balance is below the price, the funds dialog is shown and nothing
                // is sent. An equal value goes on to confirmation.
                if (hub == null || hub.balance < price){
                    OblerexHelper.showInsufficientFundsDialog(this, hub, price);
                }else {
                    // The request is sent only from the confirm callback, with true on this paid
                    // path and false on the free path below.
                    OblerexHelper.showPurchaseConfirm(this, Core.getInstance().getFirstHub(),
                            price,"CREATE_HUB", new Callback(){
                                @Override
                                public void onComplete(){
                                    setBusy(true);
                                    Core.getInstance().createHub(true, keyValue);
                                }
                            });
                }
            }
        }else {
            // The form is locked before the request so a second click cannot send another one.
            setBusy(true);
            Core.getInstance().createHub(false, keyValue);
        }
    }

    public void showFreeSlots(long slots) {
        ((TextView) findViewById(R.id.freeHubSlots)).setText(
                getString(R.string.abc_hub_slot_count, slots));
    }

    private void updatePriceDisplay() {
        // With a last update the price is forced to 0, so the bar shows a zero price instead of
        // the list price.
        Long price = Core.getInstance().hasLastUpdate()
                ? Long.valueOf(0L) : Core.getInstance().getIdForName("CREATE_HUB");
        // For example, price 100 with freeSlots 0 shows the bar. With freeSlots 1, or with no
        // known price, the bar is hidden.
        boolean showPrice = price != null && 0l == freeSlots;
        findViewById(R.id.priceBar).setVisibility(
                showPrice ? View.VISIBLE : View.GONE);
        TextView lbPrice = ((TextView) findViewById(R.id.lbPrice));
        if (showPrice){
            String priceTxt = OblerexHelper.formatBalance(this, Core.getInstance().getFirstHub(), price);
            lbPrice.setText(priceTxt);
        }
    }

    private class HubCreatedReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            switch (intent.getAction()){
                case "Oblerex.Core.NEW_HUB_CREATED":
                    // The "hub" extra must be a DeviceBase, and its id opens the new hub's screen.
                    DeviceBase hub = (DeviceBase) intent.getSerializableExtra("hub");
                    OblerexHelper.openHub(CreateNewHubActivity.this, hub.id, 0);
                    Toast.makeText(getApplicationContext(), getString(R.string.abc_toast_new_hub_created, hubName),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case "Oblerex.Core.NEW_HUB_CREATION_FAILED":
                    // Unlocks the form before the message, so the user can retry.
                    setBusy(false);
                    final int error = intent.getIntExtra("error", 0);
                    // Codes 6100, 6000 and 9003 get their own messages. Any other code is shown as
                    // a number in the generic failure text.
                    switch (error){
                        case 6100:
                            Toast.makeText(CreateNewHubActivity.this, R.string.
                                    abc_toast_not_enough_money, Toast.LENGTH_SHORT).show();
                            break;
                        case 6000:
                            Toast.makeText(CreateNewHubActivity.this, R.string.
                                    abc_toast_no_free_slots_for_new_hub, Toast.LENGTH_SHORT).show();
                            break;
                        case 9003:
                            Toast.makeText(CreateNewHubActivity.this, R.string.
                                    abc_toast_no_permission, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(CreateNewHubActivity.this,
                                    getString(R.string.abc_toast_new_hub_failed, error),
                                    Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED":
                    // A missing extra counts as 0 free slots, which leads to the payment path.
                    freeSlots = intent.getLongExtra("freeCount", 0);
                    showFreeSlots(freeSlots);
                    // The price bar depends on freeSlots, so it is redrawn with the new count.
                    updatePriceDisplay();
                    break;
                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    updatePriceDisplay();
                    break;
                case "Oblerex.Wire.CONNECTED":
                    // After a reconnect the slot count is asked for again, since an earlier
                    // request's reply may not have come.
                    Core.getInstance().requestFreeHubSlotsCount();
                    break;
            }
        }
    }
}
