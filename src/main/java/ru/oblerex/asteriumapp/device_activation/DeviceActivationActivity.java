/*
 * Runs the activation screen for one device, named by the "oid" extra. Core.activateTrial is
 * called as a dry run when the screen is created and again 300 ms after each coupon edit, and as a
 * real run once the user confirms a purchase. Results come back only as local broadcasts.
 * ActivationReceiver handles them, and it is registered only between onResume and onPause. A
 * dry-run result sets the shared price and the coupon icons. A real-run result closes the
 * progressDialog opened at confirmation, then shows either success, which ends the screen, or an
 * error alert.
 */
package ru.oblerex.asteriumapp.device_activation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class DeviceActivationActivity extends BaseActivity {
    /**
     * A new instance is created in every onResume and unregistered in onPause.
     */
    private ActivationReceiver receiver;
    /**
     * Defaults to 0 when the extra is missing. Broadcasts whose "oid" differs from this value are
     * ignored.
     */
    private long objectId;
    /**
     * Coin price from the latest successful dry run, or 0 after a failed one. It drives the button
     * label and is compared against the hub balance before purchase.
     */
    private long price = 0;
    /**
     * Non-null only from purchase confirmation until the real-run result broadcast dismisses it.
     */
    private AlertDialog progressDialog = null;

    /**
     * With price 0 the button shows the bare activate label and no icon. With price 150 it shows
     * the formatted 150 coins, a comma, then the label, with the coin icon on the left.
     */
    private void updatePrice() {
        Button btnActivate = (Button) findViewById(R.id.btnActivate);
        if (0 == price) {
            btnActivate.setText(R.string.abc_btn_activate);
            btnActivate.setCompoundDrawables(null, null, null, null);
        } else {
            btnActivate.setText(OblerexHelper.formatCoins(this, price) + ", " + getString(R.string.abc_btn_activate));
            btnActivate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_coins_yellow), null, null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_activation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Core may return null for this id. The null checks here and in the return button's
        // handler rely on that.
        objectId = getIntent().getLongExtra("oid", 0);
        Device device = Core.getInstance().getObject(objectId);
        if (null != device) {
            getSupportActionBar().setTitle(device.name);
            // The return pane stays visible only for status 400, or when no device was found.
            if (400 != device.status) {
                findViewById(R.id.paneBackToSetracker).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.btnReturnToSetracker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivationActivity.this, ReturnSmsActivity.class);
                // With no device the extra is null, and ReturnSmsActivity then leaves its phone
                // field empty.
                intent.putExtra("simNumber", null == device ? null : device.attributes.getString("simNumber1"));
                intent.putExtra("oid", objectId);
                startActivity(intent);
            }
        });

        // Coupon is validated with a dry run shortly after the user stops typing
        final Handler handler = new Handler();
        // A blank or whitespace-only coupon becomes null, clears both icons and shows the button
        // again. Any other coupon leaves the button hidden until a successful dry-run broadcast
        // shows it.
        final Runnable couponCheck = new Runnable() {
            @Override
            public void run() {
                TextView teCoupon = (TextView) findViewById(R.id.teCoupon);
                if (null != teCoupon) {
                    String coupon = teCoupon.getText().toString().trim();
                    if (coupon.length() < 1) {
                        coupon = null;
                        findViewById(R.id.imgCouponOk).setVisibility(View.GONE);
                        findViewById(R.id.imgCouponFail).setVisibility(View.GONE);
                        findViewById(R.id.btnActivate).setVisibility(View.VISIBLE);
                    }
                    Core.getInstance().activateTrial(objectId, coupon, true);
                }
            }
        };
        ((EditText) findViewById(R.id.teCoupon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending check and schedules a new one, so typing
                // several characters quickly produces one dry run.
                handler.removeCallbacks(couponCheck);
                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // coupon is unverified.
                findViewById(R.id.btnActivate).setVisibility(View.INVISIBLE);
                handler.postDelayed(couponCheck, 300);
            }
        });
        findViewById(R.id.btnActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing hub or a balance below price opens the insufficient-funds dialog. With
                // price 0 and balance 0 the check passes, because 0 < 0 is false.
                if (Core.getInstance().getFirstHub() == null || Core.getInstance().getFirstHub().balance < price) {
                    OblerexHelper.showInsufficientFundsDialog(
                            DeviceActivationActivity.this,
                            Core.getInstance().getFirstHub(),
                            price);
                } else {
                    OblerexHelper.showPurchaseConfirm(
                            DeviceActivationActivity.this,
                            Core.getInstance().getFirstHub(),
                            price,
                            "REGISTER_HW_TRACKER",
                            new Callback() {
                                @Override
                                public void onComplete() {
                                    // The coupon is read again from the field at confirmation
                                    // time, with the same trim-to-null rule as the dry run.
                                    String coupon = ((TextView) findViewById(R.id.teCoupon)).getText().toString().trim();
                                    if (coupon.length() < 1) coupon = null;
                                    // dryRun false makes this a real activation. Its outcome
                                    // arrives as a broadcast whose dryRun extra is false.
                                    Core.getInstance().activateTrial(objectId, coupon, false);
                                    // Kept in the field so the receiver can dismiss it when the
                                    // result arrives.
                                    progressDialog = OblerexHelper.createProgressDialog(DeviceActivationActivity.this, getString(R.string.abc_activating_device), null, false, false);
                                    progressDialog.show();
                                }
                            }
                    );
                }
            }
        });

        // Dry run without a coupon, so the button can show the base price once the ACTIVATED
        // broadcast arrives.
        Core.getInstance().activateTrial(objectId, null, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        receiver = new ActivationReceiver();

        IntentFilter f = new IntentFilter();
        f.addAction("Oblerex.Core.TRIAL_OBJECT_ACTIVATED");
        f.addAction("Oblerex.Core.TRIAL_OBJECT_FAILED");
        // Registered only while resumed, so results that arrive while the screen is paused are not
        // handled here.
        MyApp.registerLocal(receiver, f);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApp.unregisterLocal(receiver);
    }


    private class ActivationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "oid" extra reads as 0, which matches only when objectId is also 0.
            if (objectId != intent.getLongExtra("oid", 0)) return;
            // Skips the update when the coupon views cannot be found.
            if (null == findViewById(R.id.imgCouponOk)) return;

            // Both icons are cleared first, and then at most one is shown for this outcome.
            findViewById(R.id.imgCouponOk).setVisibility(View.GONE);
            findViewById(R.id.imgCouponFail).setVisibility(View.GONE);

            switch (intent.getAction()) {
                case "Oblerex.Core.TRIAL_OBJECT_ACTIVATED":
                    findViewById(R.id.lbCouponReason).setVisibility(View.INVISIBLE);
                    // A broadcast without the dryRun extra is treated as a dry run.
                    if (intent.getBooleanExtra("dryRun", true)) {
                        findViewById(R.id.btnActivate).setVisibility(View.VISIBLE);
                        // A dry run with no coupon succeeds silently, with no OK icon.
                        if (null != intent.getStringExtra("coupon")) {
                            findViewById(R.id.imgCouponOk).setVisibility(View.VISIBLE);
                        }
                        price = intent.getLongExtra("price", 0);
                        updatePrice();
                    } else {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        ru.oblerex.dialog.Utils.showConfirmDialog(
                                DeviceActivationActivity.this,
                                getString(R.string.abc_activating_device),
                                getString(R.string.abc_device_successfully_activated),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The trial is cleared and the screen closed only after
                                        // the user presses the dialog's button.
                                        Device device = Core.getInstance().getObject(objectId);
                                        if (null != device) device.clearTrial();
                                        DeviceActivationActivity.this.finish();
                                    }
                                }
                        );
                    }
                    break;
                case "Oblerex.Core.TRIAL_OBJECT_FAILED":
                    // Defaults to 0 when the broadcast carries no error code.
                    int error = intent.getIntExtra("error", 0);
                    if (intent.getBooleanExtra("dryRun", true)) {
                        findViewById(R.id.imgCouponFail).setVisibility(View.VISIBLE);
                        String reason;
                        // Codes 6300 to 6304 each map to a specific coupon message. Any other
                        // code, for example 6310, goes into the unknown-error text as a format
                        // argument.
                        switch (error) {
                            case 6300:
                                reason = getString(R.string.abc_coupon_invalid_code);
                                break;
                            case 6301:
                                reason = getString(R.string.abc_coupon_already_redeemed);
                                break;
                            case 6302:
                                reason = getString(R.string.abc_coupon_campaign_stopped);
                                break;
                            case 6303:
                                reason = getString(R.string.abc_coupon_campaign_not_started);
                                break;
                            case 6304:
                                reason = getString(R.string.abc_coupon_campaign_ended);
                                break;
                            default:
                                reason = getString(R.string.abc_coupon_unknown_error, error);
                                break;
                        }
                        TextView lbCouponReason = (TextView) findViewById(R.id.lbCouponReason);
                        lbCouponReason.setText(reason);
                        lbCouponReason.setVisibility(View.VISIBLE);
                        // Resetting to 0 returns the button to its bare label.
                        price = 0;
                        updatePrice();
                    } else {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // A failed real activation only alerts with the error code. The screen
                        // stays open, so the user can try again.
                        Utils.showAlert(
                                DeviceActivationActivity.this,
                                getString(R.string.abc_error),
                                context.getString(R.string.abc_device_activation_error, error)
                        );
                    }
                    break;
            }
        }
    }
}
