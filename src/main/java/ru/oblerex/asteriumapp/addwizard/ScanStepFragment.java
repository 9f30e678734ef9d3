/*
 * Repeatedly asks Core to search for an unassigned tracker matching the chosen model and IMEI,
 * then lets the user check a coupon and activate the device. A background ScanPoller calls
 * searchUnassignedObject every 15 seconds whenever scanFinished is set. Results arrive as local
 * broadcasts handled by ScanResultReceiver, which is registered in onResume and unregistered in
 * onPause. A completed search builds a FoundObject, sets the price and shows a map. Coupon checks
 * call activateObject with a final true argument and come back flagged dryRun, while the real
 * activation hands the new object id to the activity and advances the wizard.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class ScanStepFragment extends Fragment {

    /**
     * Chosen model, copied from the activity in startScan or restored in onCreate. Its price is
     * the base purchase price.
     */
    private DeviceModel model;
    private BroadcastReceiver receiver;
    /**
     * Shown while a real activation is pending. Both activation result branches dismiss it and
     * clear this field.
     */
    private AlertDialog      progressDialog = null;
    /**
     * Current charge: the model price, zero for prepaid or trial devices, the price returned by a
     * coupon check, or zero after a rejected coupon.
     */
    private long             price          = 0;
    /**
     * False after a rejected coupon, which keeps the buy button hidden until a later check
     * succeeds.
     */
    private boolean          couponValid    = true;

    /**
     * IMEI-номер.
     */
    private String imei = "";

    /**
     * Флаг - предыдущий поиск завершён, можно запускать новый.
     */
    private volatile boolean scanFinished = false;

    /**
     * Основной поток сканирования.
     */
    private Thread scanThread = null;

    /**
     * Результат сканирования.
     */
    private boolean found = false;

    /**
     * Найденный объект.
     */
    private FoundObject foundObject = null;

    public ScanStepFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ScanStepFragment.
     */
    public static ScanStepFragment newInstance() {
        ScanStepFragment fragment = new ScanStepFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Failed searches since the last startScan or activation failure. The not-found label appears
     * once this count exceeds one.
     */
    private int failedAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the scan flag, found object and model. The price falls back to the model's base
        // price, so a coupon or prepaid price is not carried over.
        if (savedInstanceState != null) {
            scanFinished = savedInstanceState.getBoolean("scanFinished", false);
            foundObject = (FoundObject) savedInstanceState.getSerializable("foundObject");
            model = (DeviceModel) savedInstanceState.getSerializable("model");
            if (model == null) {
                price = 0;
            } else {
                price = model.price;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_addwizard_scan_step, container, false);

        // The coupon pane starts hidden. handleSearchResult shows it only when the price is
        // non-zero.
        v.findViewById(R.id.paneCoupon).setVisibility(View.GONE);

        v.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tail is the last four IMEI characters, or the whole IMEI when it has four or
                // fewer. For example, "123456789012345" gives "2345".
                String tail;
                if (imei.length() > 4) {
                    tail = imei.substring(imei.length() - 4);
                } else {
                    tail = imei;
                }

                // Nothing happens until a search has produced a device and a model is known.
                if (foundObject != null && model != null) {
                    // A device that is neither prepaid nor on trial is paid from the first hub's
                    // balance. A missing hub or a balance below price shows the insufficient-funds
                    // dialog; otherwise the user must confirm the purchase first.
                    if (!foundObject.prepaid && !foundObject.trialAllowed) {
                        if (Core.getInstance().getFirstHub() == null || Core.getInstance().getFirstHub().balance < price) {
                            OblerexHelper.showInsufficientFundsDialog(getContext(),
                                    Core.getInstance().getFirstHub(), price);
                        } else {
                            String temp = ((TextView) getView().findViewById(R.id.teCoupon)).getText().toString().trim();
                            final String tailCopy = tail;
                            // An empty coupon field is sent as null.
                            final String couponCopy = (temp.length() < 1) ? null : temp;

                            OblerexHelper.showPurchaseConfirm(getContext(),
                                    Core.getInstance().getFirstHub(), price, "REGISTER_HW_TRACKER", new Callback() {
                                @Override
                                public void onComplete() {
                                    // Activation runs only after the user confirms. The progress
                                    // dialog stays up until a result broadcast dismisses it.
                                    Core.getInstance().activateObject(model.deviceId, imei,
                                            tailCopy, couponCopy, false);

                                    progressDialog = OblerexHelper.createProgressDialog(getContext(),
                                            getContext().getString(R.string.abc_activating_device), null, false, false);
                                    progressDialog.show();
                                }
                            });
                        }
                    } else {
                        // Prepaid or trial devices skip the balance check and the confirmation,
                        // and send no coupon.
                        Core.getInstance().activateObject(model.deviceId, imei,
                                tail, null, false);

                        progressDialog = OblerexHelper.createProgressDialog(getContext(),
                                getContext().getString(R.string.abc_activating_device), null, false, false);
                        progressDialog.show();
                    }
                }
            }
        });

        // Handler on the thread that creates the view, used to debounce coupon typing.
        final Handler handler = new Handler();
        // Runs after typing pauses. An empty field hides both coupon icons, restores the buy
        // button and sends a check with a null coupon. A non-empty field is checked as typed, and
        // the result broadcast decides whether the button returns.
        final Runnable couponCheck = new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return; // the view is gone: nothing to check
                TextView te = (TextView) getView().findViewById(R.id.teCoupon);
                if (te != null) {
                    String temp = te.getText().toString().trim();
                    if (temp.length() < 1) {
                        getView().findViewById(R.id.imgCouponOk).setVisibility(View.GONE);
                        getView().findViewById(R.id.imgCouponFail).setVisibility(View.GONE);
                        getView().findViewById(R.id.btnBuy).setVisibility(View.VISIBLE);
                        temp = null;
                    }
                    // A check needs the model's device id, so without a model the run ends after
                    // the icon updates.
                    if (model != null) {
                        Core.getInstance().activateObject(model.deviceId, imei, "", temp, true);
                    }
                }
            }
        };
        ((EditText) v.findViewById(R.id.teCoupon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Прячем кнопку покупки.
                handler.removeCallbacks(couponCheck);
                // Each edit cancels the pending check, hides the buy button and reschedules the
                // check. A burst of typing therefore produces one check 300 ms after the last
                // keystroke.
                View buyButton = getView().findViewById(R.id.btnBuy);
                if (buyButton != null) {
                    buyButton.setVisibility(View.INVISIBLE);

                    handler.postDelayed(couponCheck, 300);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Обработчики Core.
        foundObject = null;
        // A new receiver is registered for the four search and activation actions on every resume.
        // onPause unregisters it, so this fragment does not handle broadcasts that arrive while it
        // is paused.
        receiver = new ScanResultReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED");
        filter.addAction("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_ACTIVATION_DONE");
        filter.addAction("Oblerex.Core.OBJECT_ACTIVATION_FAILED");
        MyApp.registerLocal(receiver, filter);

        // scanFinished is true after a finished or failed search, or after onPause stopped the
        // poller, so returning here starts a fresh scan, and startScan also clears found.
        if (scanFinished) {
            startScan();
        }
    }

    @Override
    public void onPause() {
        // Завершаем сканирование.
        if (scanThread != null) {
            // The interrupt ends the poller's sleep and loop. Setting the flag lets the next
            // onResume start a new scan.
            scanThread.interrupt();
            scanFinished = true;
        }
        MyApp.unregisterLocal(receiver);
        super.onPause();
    }

    /**
     * Обновляет видимость панелей.
     */
    private void refreshViews() {
        // Switches the scanning and found panels on the found flag, then fills the model, IMEI,
        // image and not-found label. It reads model.modelName, so model must be set before this
        // runs.
        if (getView() != null) {
            getView().findViewById(R.id.scanBar).setVisibility(found ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.foundBar).setVisibility(found ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.helpCard).setVisibility(found ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.map).setVisibility(found ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.btnBuy).setVisibility(found ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lbTs).setVisibility(found ? View.VISIBLE : View.GONE);
            if (found) {
                // Время назад.
                if (foundObject.connectedAt != null && foundObject.connectedAt.getTime() > 0) {
                    // handleSearchResult uses 0 when the connectedAt extra is missing, so such
                    // results leave this label empty instead of showing a relative time.
                    String startAgo = DateUtils.getRelativeTimeSpanString(foundObject.connectedAt.getTime()).toString();
                    ((TextView) getView().findViewById(R.id.lbTs)).setText(getContext().getString(R.string.abc_wizard_online, startAgo));
                } else {
                    ((TextView) getView().findViewById(R.id.lbTs)).setText(null);
                }
            }
            ((TextView) getView().findViewById(R.id.lbModel)).setText(model.modelName);
            ((TextView) getView().findViewById(R.id.lbImei)).setText(imei);

            // The model image is a static field on the activity. When it is null, the image
            // already shown is kept.
            if (AddTrackerActivity.modelImage != null) {
                ((android.widget.ImageView) getView().findViewById(R.id.imgModel)).setImageBitmap(AddTrackerActivity.modelImage);
            }
            // INVISIBLE keeps the label's space. The label appears from the second failed search.
            getView().findViewById(R.id.lbNotFound).setVisibility((failedAttempts>1) ? View.VISIBLE : View.INVISIBLE);

            // Runs last so its buy-button and coupon-pane rules override the plain found-based
            // visibility set above.
            updateBuyButton();
        }
    }

    /**
     * Обрботчик результата сканирования.
     *
     * @param iObject интент с данными найденного объекта.
     */
    private void handleSearchResult(Intent iObject) {
        // Найден.
        foundObject = new FoundObject(iObject.getStringExtra("type"),
                iObject.getStringExtra("deviceId"),
                iObject.getStringExtra("type"),
                new Date(iObject.getLongExtra("connectedAt", 0)),
                iObject.getStringExtra("firmware"),
                iObject.getIntExtra("sourceId", 0),
                iObject.getDoubleExtra("lat", 0.0),
                iObject.getDoubleExtra("lon", 0.0),
                iObject.getBooleanExtra("prepaid", false),
                iObject.getBooleanExtra("trialAllowed", false));

        // В зависимости от продукта, присваиваем цену.
        price = (foundObject.prepaid || foundObject.trialAllowed) ? 0 : model.price;
        // Example: a paid device with model price 500 gets price 500 and a visible coupon pane,
        // while a prepaid device gets 0 and the pane stays hidden. checkCoupon then sends a check
        // even for an empty field, and its dryRun result replaces price with the returned value.
        getView().findViewById(R.id.paneCoupon).setVisibility(0 == price ? View.GONE : View.VISIBLE);
        checkCoupon();

        // The device is found, so the poller is stopped. scanFinished stays true so that a later
        // resume can rescan.
        if (scanThread != null) {
            scanThread.interrupt();
        }
        scanFinished = true;
        found = true;
        refreshViews();

        // Включаем карту.
        final double lat = foundObject.lat;
        final double lon = foundObject.lon;

        // A coordinate of exactly 0.0 on either axis counts as missing, and no map is added. For
        // example, lat 55.7 with lon 0.0 shows no map.
        if (0.0 != lat && 0.0 != lon) {
            GoogleMapOptions options = new GoogleMapOptions();
            // Lite mode renders a static map image, which is enough for one marker at zoom 8.
            options.liteMode(true);
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8f));
                    MarkerOptions mapMarker = new MarkerOptions();
                    googleMap.addMarker(mapMarker.position(new LatLng(lat, lon)));
                }
            });
            ((AppCompatActivity) getActivity()).getSupportFragmentManager()
                    .beginTransaction().replace(R.id.map, mapFragment).commit();
        }
    }

    /**
     * Передаёт купон.
     */
    private void checkCoupon() {
        // Sends the current coupon, or null when the field is empty, as a check with an empty
        // tail. The view and model must exist.
        String temp = ((TextView) getView().findViewById(R.id.teCoupon)).getText().toString().trim();
        final String couponCopy = (temp.length() < 1) ? null : temp;
        Core.getInstance().activateObject(model.deviceId, imei, "", couponCopy, true);
    }

    /**
     * Every event first hides both coupon icons, and the coupon branches then re-show the one that
     * applies.
     */
    private class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the view is gone. Checking for the coupon icon also
            // skips layouts that lack it.
            if (getView() == null || getView().findViewById(R.id.imgCouponOk) == null) {
                // Нет вьюхи.
                return;
            }
            getView().findViewById(R.id.imgCouponOk).setVisibility(View.GONE);
            getView().findViewById(R.id.imgCouponFail).setVisibility(View.GONE);

            switch (intent.getAction()) {
                case "Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED":
                    handleSearchResult(intent);
                    break;

                case "Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_FAILED":
                    final int errCode = intent.getIntExtra("error", 0);
                    // Error 4004 sends the user back to the IMEI step with the already-registered
                    // message. Any other error counts as a failure and lets the poller search
                    // again on its next pass.
                    if (4004 == errCode) {
                        // Показываем IMEI-шаг. Такой трэкер уже есть в системе.
                        ((AddTrackerActivity) getActivity()).gotoImeiStep(null);
                        Utils.showAlert(getActivity(), getContext().getString(R.string.abc_error),
                                        context.getString(R.string.abc_err_device_already_registered));
                    } else {
                        scanFinished = true;
                        failedAttempts++;
                        if (failedAttempts > 1) {
                            getView().findViewById(R.id.lbNotFound).setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case "Oblerex.Core.OBJECT_ACTIVATION_DONE":
                    // Dismisses the progress dialog of a real activation. During coupon checks it
                    // is normally null.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ((TextView) getView().findViewById(R.id.lbCouponReason)).setVisibility(View.INVISIBLE);
                    // A dryRun result is a coupon check. It shows the buy button, shows the OK
                    // icon only when a coupon was sent, and replaces price with the returned price
                    // extra, for example 350 replacing 500.
                    if (intent.getBooleanExtra("dryRun", false)) {
                        // Проверка на купон.
                        getView().findViewById(R.id.lbCouponReason).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.btnBuy).setVisibility(View.VISIBLE);
                        if (intent.getStringExtra("coupon") != null) {
                            // Купон был проверен.
                            getView().findViewById(R.id.imgCouponOk).setVisibility(View.VISIBLE);
                        }
                        price = intent.getLongExtra("price", 0);
                        couponValid = true;
                        updateBuyButton();
                    } else {
                        // Трэкер зарегистрирован.
                        AddTrackerActivity a = ((AddTrackerActivity) getActivity());
                        // Passes the new object id to the activity (0 if the extra is absent) and
                        // advances the wizard.
                        a.setObjectId(intent.getLongExtra("oid", 0));
                        a.onNextStep(null);
                    }
                    break;

                case "Oblerex.Core.OBJECT_ACTIVATION_FAILED":
                    // Resetting these lets a later onResume rescan and restarts the not-found
                    // counter.
                    scanFinished = true;
                    failedAttempts = 0;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    final int code = intent.getIntExtra("error", 0);
                    // A rejected coupon shows the fail icon and a reason under the field. Codes
                    // 6300 to 6304 have their own messages, and any other code is shown inside a
                    // generic message.
                    if (intent.getBooleanExtra("dryRun", false)) {
                        // Неверный купон. Причина указывается под полем ввода.
                        getView().findViewById(R.id.imgCouponFail).setVisibility(View.VISIBLE);
                        String reason;
                        switch (code) {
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
                                reason = getString(R.string.abc_coupon_unknown_error, code);
                                break;
                        }
                        TextView lbReason = (TextView) getView().findViewById(R.id.lbCouponReason);
                        lbReason.setText(reason);
                        lbReason.setVisibility(View.VISIBLE);

                        // A zero price with couponValid false makes updateBuyButton hide the buy
                        // button until an edited coupon passes.
                        price = 0;
                        couponValid = false;
                        updateBuyButton();
                    } else if (8005 == code) {
                        Utils.showAlert(getActivity(), getContext().getString(R.string.abc_error),
                                context.getString(R.string.abc_device_offline_try_again));
                        startScan();
                    } else {
                        Utils.showAlert(getActivity(), getContext().getString(R.string.abc_error),
                                context.getString(R.string.abc_device_activation_error, code));
                    }
                    break;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Becoming visible always starts a new scan. Becoming hidden only interrupts the poller
        // and does not set scanFinished.
        if (isVisibleToUser) {
            startScan();
        } else {
            if (scanThread != null) {
                scanThread.interrupt();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Запустить поиск.
     */
    private void startScan() {
        // Resets the failure count. Only when attached, it takes the model and IMEI from the
        // activity, stops any old poller and starts a new one with scanFinished set, so the first
        // pass searches at once.
        failedAttempts = 0;
        AddTrackerActivity a = (AddTrackerActivity) getActivity();
        if (a != null) {
            model = a.model;
            imei = a.imei;

            if (scanThread != null) {
                scanThread.interrupt();
            }
            scanFinished = true;
            // found is cleared and the views refreshed before the thread starts, so the scanning
            // panel shows while the first search runs.
            found = false;
            refreshViews();

            scanThread = new Thread(new ScanPoller());
            scanThread.start();
        }
    }

    /**
     * Отдельный поток для периодического опроса Core.
     */
    private class ScanPoller implements Runnable {
        @Override
        public void run() {
            // A pass sends a search only when scanFinished is true and clears the flag before
            // sending, so passes that come before a result just sleep.
            while (!Thread.currentThread().isInterrupted()) {
                if (scanFinished) {
                    // Запускаем новое сканирование.
                    scanFinished = false;
                    Core.getInstance().searchUnassignedObject(model.deviceId, imei);
                }

                // Спим 15 секунд.
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupted status, so the loop
                    // must be left explicitly here.
                    break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the values onCreate reads back. startScan reloads the IMEI from the activity.
        outState.putBoolean("scanFinished", scanFinished);
        outState.putSerializable("foundObject", foundObject);
        outState.putSerializable("model", model);
        super.onSaveInstanceState(outState);
    }

    /**
     * Настраивает состояние кнопки покупки и купона.
     */
    private void updateBuyButton() {
        // Handles four cases in order. When nothing is found, the button and coupon pane are
        // hidden, and a rejected coupon also hides the button. A zero price shows a plain next
        // label; otherwise the label is the formatted price followed by the next text, with a coin
        // icon.
        Button buyButton = (Button) getView().findViewById(R.id.btnBuy);
        if (buyButton != null) {
            View couponPane = getView().findViewById(R.id.paneCoupon);
            if (!found) {
                buyButton.setVisibility(View.GONE);
                if (couponPane != null) {
                    couponPane.setVisibility(View.GONE);
                }
            } else if (!couponValid) {
                buyButton.setVisibility(View.GONE);
            } else if (foundObject != null && 0 == price) {
                buyButton.setText(R.string.abc_btn_next);
                // Clears any coin icon left over from a priced state.
                buyButton.setCompoundDrawables(null, null, null, null);
            } else {
                buyButton.setText(OblerexHelper.formatCoins(getContext(), price) + ", " + getString(R.string.abc_btn_next));
                buyButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_coins_yellow), null, null, null);
            }
        }
    }
}
