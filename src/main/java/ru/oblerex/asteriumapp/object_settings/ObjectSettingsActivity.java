/*
 * Shows the settings card for one object, named by the "oid" extra: an editable name, the marker
 * icon and device id, and in edit mode a control fragment and an access-rights fragment. Edit mode
 * needs the "readonly" extra to be false and the OBJECT_CARD_EDIT flag in Core. Renaming and
 * deleting go through Core, and repainting opens ObjectPaintActivity. Their results return as
 * local broadcasts, which ObjectSettingsEventReceiver handles only between onResume and onPause.
 * deleteObject records whether the device being deleted is this phone, so that tracking can be
 * turned off when the delete succeeds.
 */
package ru.oblerex.asteriumapp.object_settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.device_control.DeviceControlFragment2;
import ru.oblerex.asteriumapp.device_control.ObjectRightsFragment;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.icons.IconCatalog;
import ru.oblerex.asteriumapp.api.ObjectRequest;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;
import ru.oblerex.mobiletracker.TrackerWrapper;

public class ObjectSettingsActivity extends BaseActivity {
    private long objectId;
    /**
     * Starts true when the extra is missing and is forced true without the OBJECT_CARD_EDIT flag.
     * Once set, it does not change for the screen's lifetime.
     */
    private boolean readOnly;

    private ObjectSettingsEventReceiver receiver;

    /**
     * True only between onResume and onPause.
     */
    private boolean resumed = false;

    /**
     * Set by deleteObject and read when DELETE_OBJECT_OK arrives, to decide whether local tracking
     * must be shut down.
     */
    private boolean ownDeviceDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_object_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_gear_b);

        final Intent intent = getIntent();
        objectId = intent.getLongExtra("oid", 0L);
        readOnly = intent.getBooleanExtra("readonly", true);
        if (!Core.getInstance().hasFlag("OBJECT_CARD_EDIT")) {
            readOnly = true;
        }

        // If the object is unknown, the title, name, fragments and delete listener are all
        // skipped. onResume then hides the delete button and onPostCreate shows the unavailable
        // placeholder.
        final Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            getSupportActionBar().setTitle(device.name);

            // Only on first creation: after recreation the FragmentManager restores the added
            // fragments and the EditText restores its text, so adding them again would duplicate
            // them or overwrite the user's edits.
            if (savedInstanceState == null) {
                ((EditText) findViewById(R.id.lbObjectName)).setText(device.name);

                DeviceControlFragment2 fragment = null;

                if (!readOnly) {
                    // Only status 400 gets a control fragment. Any other status leaves fragment
                    // null, and onPostCreate shows the placeholder.
                    switch (device.status) {
                        case 400:
                            fragment = DeviceControlFragment2.newInstance(objectId);
                            break;
                    }
                    if (fragment != null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.controlFrame, fragment, "CONTROL");
                        transaction.commit();
                    }

                    // The rights UI needs edit mode, a non-watch device, and either an own
                    // object or the OBJECT_RIGHTS tag.
                    if ( !Utils.isWatch()  &&  ( device.myOwn  ||  device.isActionAllowed("OBJECT_RIGHTS") )) {
                        //show object access control ui
                        final ObjectRightsFragment rightsFragment = ObjectRightsFragment.newInstance(objectId);

                        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.objectRightsFrame, rightsFragment, "OBJECT_RIGHTS");
                        transaction.commit();
                    }
                }
            }

            // Captured once for the confirmation message and the device id label.
            final String imei = device.getImei();

            findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showConfirmDialogWithNegative(ObjectSettingsActivity.this, getString(R.string.abc_title_delete_device), getString(R.string.abc_are_you_sure_to_delete_device, imei), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteObject(device);
                        }
                    });
                }
            });

            ((TextView) findViewById(R.id.lbDeviceId)).setText(getString(R.string.abc_device_id_num, imei));
        }
    }

    private void deleteObject(Device device) {
        showProgressDialog(getString(R.string.abc_deleting), true);

        ownDeviceDeleted = false;
        // This phone's own identifier is compared with the object's "imei" attribute. A null
        // identifier or missing attributes leave the flag false.
        String imei = Utils.getDeviceIdentifier(this);
        if (imei != null  &&  device.attributes != null  &&  imei.equals(device.attributes.getString("imei"))) {
            ownDeviceDeleted = true;
        }

        // The outcome arrives as DELETE_OBJECT_OK or ACTION_DELETE_OBJECT_FAILED, and both
        // handlers dismiss the progress dialog.
        Core.getInstance().deleteObject2(device.deviceId);
    }


    /**
     * Reloads the object from Core rather than caching it, so the icon reflects a color applied on
     * the paint screen.
     */
    private void updateIcon() {
        final Device device = Core.getInstance().getObject(objectId);
        if (device != null) {
            Bitmap bitmap = IconCatalog.getMarkerBitmap(this, device.getOnlineIcon(), device.hue);
            ((ImageView) findViewById(R.id.currentIcon)).setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The placeholder appears whenever no control fragment exists: read-only mode, any status
        // other than 400, or an unknown object. A fragment restored after recreation is found by
        // its tag, so no placeholder is added then.
        if (getSupportFragmentManager().findFragmentByTag("CONTROL") == null) {
            final ViewGroup root = (ViewGroup)findViewById(R.id.controlFrame);
            root.addView(getLayoutInflater().inflate(R.layout.fragment_control_unavailable, null));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_object_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////////////////////////////////////
    public void onClickApply(View view) {
        final EditText lbName = (EditText)findViewById(R.id.lbObjectName);
        String name = lbName.getText().toString();
        // A name made only of whitespace counts as empty and marks the field with an error.
        // Otherwise the trimmed name is sent.
        if (name.trim().length() < 1) {
            lbName.setError(getString(R.string.abc_err_object_must_have_a_name));
        } else {
            // This string matches the "target" value the receiver checks, so only results of this
            // screen's requests show a toast or close it.
            ObjectRequest req = new ObjectRequest("ObjectSettingsActivity");
            req.setObjectName(name.trim());

            // Disables the name field and Apply until a CHANGE_CARD result arrives.
            setBusy(true);
            Core.getInstance().changeObjectCard(objectId, req);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // A new receiver on each resume pairs with the unregister in onPause.
        receiver = new ObjectSettingsEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_OK");
        filter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED");
        filter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
        filter.addAction("Oblerex.Core.DELETE_OBJECT_OK");
        filter.addAction("Oblerex.Core.ACTION_DELETE_OBJECT_FAILED");

        MyApp.registerLocal(receiver, filter);

        updateIcon();

        // Order matters: setBusy(false) enables the name field, and setReadOnly then disables it
        // again in read-only mode. The reverse order would leave it editable.
        setBusy(false);
        setReadOnly(readOnly);

        // The object is looked up again so that permission changes made elsewhere apply on each
        // return.
        final Device device = Core.getInstance().getObject(objectId);
        boolean visible = false;
        if (device != null) {
            // Delete is offered for an own object when the OBJECT_DELETE flag is held, or for
            // any object tagged OBJECT_DELETE. Recomputed on every resume.
            visible = (device.myOwn  &&  Core.getInstance().hasAnyFlag(new String[]{"OBJECT_DELETE"}))  ||  device.isActionAllowed("OBJECT_DELETE");
        }
        // INVISIBLE rather than GONE keeps the layout stable whether or not delete is allowed.
        findViewById(R.id.btnDelete).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        MyApp.unregisterLocal(receiver);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    ///////////////////////////////////////////////////////////////////////////
    public void setBusy(boolean busy) {
        findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.lbObjectName).setEnabled(!busy);
        findViewById(R.id.btnApply).setEnabled(!busy);
    }

    /**
     * GONE removes Apply and the color button from the layout entirely in read-only mode, so no
     * rename or repaint can start.
     */
    public void setReadOnly(boolean readOnly) {
        findViewById(R.id.lbObjectName).setEnabled(!readOnly);
        findViewById(R.id.btnApply).setVisibility(readOnly ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnChangeColor).setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }

    public void onPaintMarkerClick(View v) {
        // On return, onResume redraws the icon with whatever color was applied.
        OblerexHelper.openObjectPaint(this, objectId);
    }

    ///////////////////////////////////////////////////////////////////////////
    private AlertDialog deleteDialog;
    /**
     * Keeps at most one progress dialog: it is shown only when none exists and dismissed only when
     * one does. The message is ignored when hiding.
     */
    private void showProgressDialog(String message, boolean visible) {
        if (visible  &&  deleteDialog == null) {
            deleteDialog = OblerexHelper.createProgressDialog(ObjectSettingsActivity.this, message, null, true, true);
            deleteDialog.show();
        }
        else if (!visible  &&  deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    private class ObjectSettingsEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_CHANGE_CARD_OK":
                    // The controls are re-enabled for a result with any target, but the toast and
                    // closing happen only for this screen's own request.
                    setBusy(false);
                    String target = intent.getStringExtra("target");
                    if ("ObjectSettingsActivity".equals(target) ) {
                        Toast.makeText(ObjectSettingsActivity.this, R.string.abc_object_card_saved, Toast.LENGTH_LONG).show();

                        OblerexHelper.hideKeyboard(ObjectSettingsActivity.this);
                        finish();
                    }
                    break;

                case "Oblerex.Core.OBJECT_CHANGE_CARD_FAILED":
                    setBusy(false);
                    String target2 = intent.getStringExtra("target");
                    if ("ObjectSettingsActivity".equals(target2)) {
                        Toast.makeText(ObjectSettingsActivity.this, R.string.abc_object_card_save_failed, Toast.LENGTH_LONG).show();
                    }
                    break;

                case "Oblerex.Core.NEW_OBJECT_COLOR":
                    // Only a color change for this screen's object triggers a redraw. A missing
                    // extra reads as 0.
                    if (intent.getLongExtra("oid", 0L) == objectId) {
                        updateIcon();
                    }
                    break;

                case "Oblerex.Core.DELETE_OBJECT_OK":
                    showProgressDialog(null, false);
                    // When the deleted object was this phone, tracking is disabled and the stored
                    // tracker password is cleared.
                    if (ObjectSettingsActivity.this.ownDeviceDeleted) {
                        TrackerWrapper.disableTracking(ObjectSettingsActivity.this);
                        AppPrefs.getInstance().setTrackerPassword(null);
                    }

                    // The screen closes only after the user acknowledges the deletion.
                    Utils.showConfirmDialog(ObjectSettingsActivity.this, getString(R.string.abc_title_delete_device), getString(R.string.abc_device_deleted), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    break;

                case "Oblerex.Core.ACTION_DELETE_OBJECT_FAILED":
                    // The screen stays open after a failed delete, so the user can retry.
                    showProgressDialog(null, false);
                    Utils.showAlert(ObjectSettingsActivity.this, getString(R.string.abc_error), getString(R.string.abc_err_unable_to_delete_device));
                    break;
            }
        }
    }
}
