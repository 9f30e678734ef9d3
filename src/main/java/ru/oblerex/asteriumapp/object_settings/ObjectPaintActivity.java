/*
 * Lets the user pick a marker color for one object, named by the "oid" extra, shows a preview of
 * the tinted icon and any price, and asks Core to apply the color. onCreate loads the Device from
 * Core and closes at once if none exists. Otherwise it wires the LineColorPicker so that each pick
 * stores a rounded hue in selectedColor and refreshes the preview. selectedColor is the shared
 * state (0 means the default color) that updateColorPicker, updatePriceAndIcon and onClickApply
 * all read. Results come back as local broadcasts, heard only between onResume and onPause, which
 * close the screen on success or re-enable the controls on failure.
 */
package ru.oblerex.asteriumapp.object_settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.icons.IconCatalog;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

public class ObjectPaintActivity extends BaseActivity {

    /**
     * Cached copy of the object from Core, used for the stored hue, name and icon; it is replaced
     * when a NEW_OBJECT_COLOR broadcast arrives.
     */
    private Device objectInfo = null;
    private long objectId;

    /**
     * Hue in whole degrees from Math.round, so 0 to 360 (a picked hue of 120.4 is stored as 120).
     * 0 stands for the default color.
     */
    private int selectedColor = 0;

    private LineColorPicker colorPicker;

    private ObjectPaintEventReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_paint);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        objectId = intent.getLongExtra("oid", 0L);
        objectInfo = Core.getInstance().getObject(objectId);

        if (objectInfo == null) {
            finish();
        }
        else {
            // The picker offers only the catalog colors, so every pick maps back through
            // IconCatalog.
            colorPicker = (LineColorPicker) findViewById(R.id.colorPicker);
            colorPicker.setColors(IconCatalog.getColors());
            colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    // The default catalog color is stored as 0 whatever its own hue is, so that
                    // updateColorPicker can turn 0 back into DEFAULT_COLOR.
                    if (IconCatalog.DEFAULT_COLOR == color) {
                        setSelectedHue(0f);
                    }
                    else {
                        setSelectedHue(hsv[0]);
                    }
                    updatePriceAndIcon();
                }
            });

            // The stored hue is read from hue, and onClickApply compares against the same
            // field to detect a change.
            selectedColor = objectInfo.hue;

            updateColorPicker();

            ((TextView)findViewById(R.id.lbObjectName)).setText(objectInfo.name);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    private void updateColorPicker() {
        // This reverses the listener's mapping: 0 selects DEFAULT_COLOR, and any other hue selects
        // the catalog color for that hue.
        int color = selectedColor == 0 ? IconCatalog.DEFAULT_COLOR : IconCatalog.getColorForHue(selectedColor);

        colorPicker.setSelectedColor(color);
    }

    private void setSelectedHue(float hue) {
        selectedColor = Math.round(hue);
    }


    /**
     * Refreshes the price bar, color code label and icon preview from selectedColor. It runs on
     * every pick, on resume and when a price list arrives.
     */
    private void updatePriceAndIcon() {
        Long price = null;

        final View priceBar = findViewById(R.id.priceBar);
        if (selectedColor == 0) {
            priceBar.setVisibility(View.INVISIBLE);
        }
        else {
            // When hasLastUpdate() is true the price is forced to 0, so the bar stays hidden. This
            // matches onClickApply, which then skips payment.
            if (Core.getInstance().hasLastUpdate()) {
                price = 0L;
            } else {
                price = Core.getInstance().getIdForName("PAINT_MARKER");
            }
            // The bar shows only for a known positive price. A null price (no "PAINT_MARKER"
            // entry) or a price of 0 hides it.
            if (price != null  &&  price > 0) {
                priceBar.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.lbPrice)).setText(OblerexHelper.formatBalance(this, Core.getInstance().getFirstHub(), (price != null ? price : 0L)));
            } else {
                priceBar.setVisibility(View.INVISIBLE);
            }
        }

        ((TextView)findViewById(R.id.lbColorCode)).setText(getString(R.string.abc_color_code, selectedColor));

        // The preview tints the object's online icon with the selected hue, so it can differ from
        // the saved marker until Apply succeeds.
        Bitmap bitmap = IconCatalog.getMarkerBitmap(this, objectInfo.getOnlineIcon(), selectedColor);
        ((ImageView) findViewById(R.id.currentIcon)).setImageBitmap(bitmap);
    }


    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated gives this screen an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////////////////////////////////////
    public void onClickApply(View view) {
        // When the color is unchanged, the screen closes without sending any request.
        if (selectedColor == objectInfo.hue) {
            finish();
        }
        else {
            boolean trackingActive;
            if (Core.getInstance().hasLastUpdate()) {
                trackingActive = true;
            } else {
                trackingActive = false;
            }

            // Payment is checked only for a non-default color while hasLastUpdate() is false.
            // Resetting to default (0) or the other case goes straight to the request below. With
            // no known price, nothing is sent.
            if (selectedColor > 0  &&  !trackingActive) {
                Long price = Core.getInstance().getIdForName("PAINT_MARKER");
                if (price != null) {
                    // If the balance is below the price, the insufficient-funds dialog is
                    // shown. A price of 0 or less is applied without confirmation.
                    if (Core.getInstance().getFirstHub() == null || Core.getInstance().getFirstHub().balance < price) {
                        OblerexHelper.showInsufficientFundsDialog(this, Core.getInstance().getFirstHub(), price);
                    } else if (price > 0) {
                        // The request is sent only after the user confirms the purchase in the
                        // dialog's callback.
                        OblerexHelper.showPurchaseConfirm(this, Core.getInstance().getFirstHub(), price, "PAINT_MARKER", new Callback() {
                            @Override
                            public void onComplete() {
                                // setBusy disables the picker and Apply until an
                                // OBJECT_COLOR_CHANGED or OBJECT_COLOR_FAILED broadcast arrives.
                                setBusy(true);
                                Core.getInstance().changeObjectColor(objectId, selectedColor);
                            }
                        });
                    } else {
                        setBusy(true);
                        Core.getInstance().changeObjectColor(objectId, selectedColor);
                    }
                }
            } else {
                setBusy(true);
                Core.getInstance().changeObjectColor(objectId, selectedColor);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the picker so that it reflects the selection made in onCreate or by a
        // NEW_OBJECT_COLOR update.
        colorPicker.invalidate();

        // The preview and price are recomputed here because the price list may have changed while
        // the screen was paused.
        updatePriceAndIcon();

        // A fresh receiver is registered on each resume and unregistered in onPause, so broadcasts
        // sent while paused are missed.
        receiver = new ObjectPaintEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_COLOR_CHANGED");
        filter.addAction("Oblerex.Core.OBJECT_COLOR_FAILED");
        filter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
        filter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");

        MyApp.registerLocal(receiver, filter);
        // Controls are re-enabled on resume even if a request was pending when the screen paused,
        // since its reply may never be heard.
        setBusy(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Shows the spinner and blocks further picks and applies while a color request is pending.
     */
    public void setBusy(boolean busy) {
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.colorPicker).setEnabled(!busy);
        findViewById(R.id.btnApply).setEnabled(!busy);
    }

    ///////////////////////////////////////////////////////////////////////////
    private class ObjectPaintEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Success closes the screen. The toast uses the activity context so it survives
                // finish().
                case "Oblerex.Core.OBJECT_COLOR_CHANGED":
                    Toast.makeText(ObjectPaintActivity.this, R.string.abc_marker_color_applied, Toast.LENGTH_LONG).show();
                    finish();
                    break;

                case "Oblerex.Core.OBJECT_COLOR_FAILED":
                    // Failure keeps the user's pick and only re-enables the controls so Apply can
                    // be retried.
                    setBusy(false);
                    Toast.makeText(ObjectPaintActivity.this, R.string.abc_marker_color_change_failed, Toast.LENGTH_LONG).show();
                    break;

                case "Oblerex.Core.NEW_OBJECT_COLOR":
                    // The broadcast's extras are not read. The object is reloaded by objectId, and
                    // the current pick is replaced by the stored hue.
                    Device info = Core.getInstance().getObject(objectId);
                    if (info != null) {
                        objectInfo = info;
                        selectedColor = info.hue;

                        updateColorPicker();
                    }
                    break;

                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    // A new price list may change the price shown for the current pick.
                    updatePriceAndIcon();
                    break;

            }
        }
    }
}
