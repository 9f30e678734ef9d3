/*
 * Shows whether premium is active and the current balance, and buys a premium period. The buy
 * button opens a product dialog, and the tapped product's tag holds the product code. buyPremium
 * derives the day count and looks up the price. It then checks the first hub account's balance
 * and, after confirmation, disables the button and asks Core to buy. The result arrives as a
 * broadcast. Success or failure re-enables the button and shows a toast, while balance changes and
 * reconnects only redraw the status.
 */
package ru.oblerex.asteriumapp.premium;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.Account;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.util.DateUtils2;

/**
 * Premium: what it gives, until when it runs, and buying 30 or 360 days (PREMIUM_30, PREMIUM_360)
 * paid from the balance.
 */
public class PremiumFeaturesActivity extends BaseActivity {

    private PremiumReceiver receiver;
    /**
     * Kept so the product click can close the dialog it came from. It is replaced on every tap of
     * the buy button.
     */
    private AlertDialog premiumDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_features);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.abc_premium_access);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnBuyPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumDialog = OblerexHelper.showPremiumDialog(PremiumFeaturesActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        premiumDialog.dismiss();
                        // The tag of the tapped product view holds the product code.
                        buyPremium((String) v.getTag());
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new PremiumReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.PREMIUM_PURCHASED");
        filter.addAction("Oblerex.Core.PREMIUM_FAILED");
        filter.addAction("Oblerex.Core.BALANCE_CHANGED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocal(receiver, filter);

        // The prices of PREMIUM_30 and PREMIUM_360 come with the price list.
        Core.getInstance().loadPriceList();
        updateStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    /**
     * @param productCode PREMIUM_30 or PREMIUM_360; the number is the count of days
     */
    private void buyPremium(String productCode) {
        // The digits after the first underscore give the day count: PREMIUM_30 gives 30 and
        // PREMIUM_360 gives 360. A code with no number there throws NumberFormatException.
        final long days = Long.parseLong(productCode.substring(productCode.indexOf('_') + 1));
        // The value looked up by product code is used as the price. If it is null, the tap ends
        // silently.
        Long price = Core.getInstance().getIdForName(productCode);
        if (price == null) {
            return;
        }
        Account account = Core.getInstance().getFirstHub();
        // A missing account is treated as too little money, and the dialog receives the null
        // account. A balance equal to the price is enough.
        if (account == null || account.balance < price) {
            OblerexHelper.showInsufficientFundsDialog(this, account, price);
        } else {
            OblerexHelper.showPurchaseConfirm(this, account, price, productCode, new Callback() {
                @Override
                public void onComplete() {
                    // Busy is set only after confirmation, and either result broadcast clears it.
                    setBusy(true);
                    Core.getInstance().purchasePremium(days);
                }
            });
        }
    }

    private void setBusy(boolean busy) {
        // INVISIBLE keeps the spinner's space, so the layout does not shift when it hides.
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnBuyPremium).setEnabled(!busy);
    }

    private void updateStatus() {
        TextView lbStatus = (TextView) findViewById(R.id.lbPremiumStatus);
        // The end date shown is Core's getLastUpdate, used only when hasLastUpdate is true.
        if (Core.getInstance().hasLastUpdate()) {
            lbStatus.setText(getString(R.string.abc_premium_active_until,
                    DateUtils2.formatDate(this, Core.getInstance().getLastUpdate())));
        } else {
            lbStatus.setText(R.string.abc_premium_not_active);
        }
        // With no account the balance shows as 0, but the null account is still passed to
        // formatBalance.
        Account account = Core.getInstance().getFirstHub();
        ((TextView) findViewById(R.id.lbUserBalance)).setText(getString(R.string.abc_your_balance,
                OblerexHelper.formatBalance(this, account, account == null ? 0 : account.balance)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PremiumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.PREMIUM_PURCHASED":
                    setBusy(false);
                    updateStatus();
                    Toast.makeText(context, R.string.abc_toast_premium_purchased, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.PREMIUM_FAILED":
                    setBusy(false);
                    int error = intent.getIntExtra("error", 0);
                    // Error 6100 gets the not-enough-money toast. Any other code, including 0 when
                    // the extra is missing, goes into the general failure text.
                    if (6100 == error) {
                        Toast.makeText(context, R.string.abc_toast_not_enough_money, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.abc_toast_premium_failed, error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // BALANCE_CHANGED and CONNECTED both end up here and only redraw the status.
                default:
                    updateStatus();
                    break;
            }
        }
    }
}
