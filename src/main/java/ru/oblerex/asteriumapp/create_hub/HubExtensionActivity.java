/*
 * Screen for buying extra member capacity for one hub, whose id comes from the "hubId" extra. A
 * seek bar picks how many units to add, its progress plus one, and showPrice multiplies that by
 * the EXTEND_HUB unit price. Applying checks the first hub account's balance, confirms the
 * purchase and asks Core to extend the capacity. The local receiver, registered from resume to
 * pause, stores the new limit on success, reports failures and redraws when prices arrive.
 * refreshHubInfo closes the screen whenever the hub is not in Core's hub map.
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.Account;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.DeviceBase;
import ru.oblerex.asteriumapp.fresh.R;

public class HubExtensionActivity
        extends BaseActivity {

    /**
     * Defaults to 0 when the extra is missing. refreshHubInfo then finishes unless Core has a hub
     * under that id.
     */
    private long hubId;
    private ExtensionReceiver receiver;

    @Override
    protected void onPause(){
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        setBusy(Core.getInstance().isCreatingHub());
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_CAPACITY_FAILED");
        filter.addAction("Oblerex.Core.HUB_CAPACITY_EXTENDED");
        filter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");
        // A new receiver each resume, paired with the unregister in onPause.
        receiver = new ExtensionReceiver();
        MyApp.registerLocal(receiver, filter);
        Core.getInstance().loadPriceList();
        refreshHubInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_extension);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        hubId = getIntent().getLongExtra("hubId", 0l);
        ((SeekBar)findViewById(R.id.capaityBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 means one unit, so progress 4 shows and prices 5 units.
                showPrice(progress + 1);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });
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

    public void setBusy(boolean busy){
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.capaityBar).setEnabled(!busy);
        findViewById(R.id.btnApply).setEnabled(!busy);
    }

    public void onApplyClick(View v){
        // With no known EXTEND_HUB price, the click ends with no dialog and no request.
        Long pricePerUnit = Core.getInstance().getIdForName("EXTEND_HUB");
        if (pricePerUnit != null){
            int count = ((SeekBar) findViewById(R.id.capaityBar)).getProgress() + 1;
            // For example, a unit price of 50 at progress 2 gives count 3 and a total of 150. A
            // balance of 150 proceeds, and 149 opens the funds dialog.
            final long totalPrice = pricePerUnit*count;
            Account hub = Core.getInstance().getFirstHub();
            // When the balance is below totalPrice, the funds dialog is shown and nothing is sent.
            // An equal value proceeds.
            if (hub == null || hub.balance < totalPrice){
                OblerexHelper.showInsufficientFundsDialog(this, hub, totalPrice);
            }else{
                OblerexHelper.showPurchaseConfirm(this, Core.getInstance().getFirstHub(),
                        totalPrice,"EXTEND_HUB", new Callback(){
                            @Override
                            public void onComplete(){
                                setBusy(true);
                                // Runs only after confirmation. It locks the form and sends the
                                // unit count, not the price.
                                Core.getInstance().extendHubCapacity(HubExtensionActivity.this.hubId, (long) count);
                            }
                        });
            }
        }
    }

    private void showPrice(int amount) {
        TextView lbAmount = (TextView) findViewById(R.id.lbAmountView);
        lbAmount.setText(getString(R.string.abc_increase_members_limit_by, amount));
        Long pricePerUnit = Core.getInstance().getIdForName("EXTEND_HUB");
        // An unknown price is shown as a zero total rather than hiding the label.
        if (pricePerUnit == null){
            pricePerUnit = 0L;
        }
        long totalPrice = pricePerUnit*amount;
        TextView lbPrice = ((TextView)findViewById(R.id.lbPrice));
        lbPrice.setText(OblerexHelper.formatBalance(this, Core.getInstance().getFirstHub(), totalPrice));
    }

    private void refreshHubInfo() {
        Map<Long,DeviceBase> hubs = Core.getInstance().getHubs();
        DeviceBase hub = hubs.get(hubId);
        // Returns at once after finish, so no view is filled from a missing hub.
        if (hub == null){
            finish();
            return;
        }
        ((TextView)findViewById(R.id.lbHubName)).setText(hub.name);
        ((TextView)findViewById(R.id.lbHubMembers)).setText(getString(R.string.abc_total_members, hub.getUserCount()));
        ((TextView)findViewById(R.id.lbHubMembersLimit)).setText(getString(R.string.abc_members_limit, hub.userLimit));
        ProgressBar capacityBar = ((ProgressBar) findViewById(R.id.capaityFill));
        // userLimit serves as the capacity here. It is both the bar maximum and the shown limit,
        // and it is cast to int.
        capacityBar.setMax((int)hub.userLimit);
        // The fill shows the current member count against the limit set as the maximum above.
        capacityBar.setProgress(hub.getUserCount());
        // Reads the current seek position, so a redraw keeps the user's chosen amount and its
        // price.
        int amount = ((SeekBar)findViewById(R.id.capaityBar)).getProgress() + 1;
        showPrice(amount);
    }

    private class ExtensionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case "Oblerex.Core.HUB_CAPACITY_EXTENDED":
                    // Busy is cleared for any hub's result, even when the id below does not match.
                    setBusy(false);
                    long extendedHubId = intent.getLongExtra("hubId", 0);
                    if (extendedHubId == hubId){
                        long newCapacity = intent.getLongExtra("newCapacity", 0);
                        DeviceBase hub = Core.getInstance().getHubs().get(hubId);
                        if (hub != null){
                            // Writes the new limit into Core's cached DeviceBase, so
                            // refreshHubInfo shows it. A missing extra would store 0.
                            hub.userLimit = newCapacity;
                            refreshHubInfo();
                            Toast.makeText(getApplicationContext(), getString(R.string.abc_toast_hub_extened),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "Oblerex.Core.HUB_CAPACITY_FAILED":
                    setBusy(false);
                    int errorCode = intent.getIntExtra("error", 0);
                    switch (errorCode){
                        // Only 6100 has its own message. Other codes appear as numbers in the
                        // generic extension-failure text.
                        case 6100:
                            Toast.makeText(HubExtensionActivity.this, R.string.
                                            abc_toast_not_enough_money,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(HubExtensionActivity.this, getString(R.string.
                                            abc_toast_hub_extension_failed, errorCode),
                                    Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    // A new price list redraws the whole hub info, which also redraws the price
                    // through showPrice.
                    refreshHubInfo();
                    break;
            }
        }
    }
}
