/*
 * Settings screen that binds checkboxes and a seek bar to AppPrefs and Core. Each control is set
 * from the stored value before it gets its listener, so loading the screen writes nothing back.
 * The track-interval bar stores an index into TrackIntervals and reschedules AutoTrackService's
 * alarm when the drag ends. Autosharing state lives in Core and is re-read on resume and on each
 * autosharing broadcast. The map-location option is stored as enabled only once fine-location
 * permission is held.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.TrackIntervals;
import ru.oblerex.mobiletracker.AutoTrackService;

public class SettingsActivity extends BaseActivity {
    /**
     * Recreated on each resume and unregistered on pause.
     */
    private SettingsReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OblerexHelper.openChangePassword(SettingsActivity.this);
            }
        });

        ((CheckBox) findViewById(R.id.cbAutosharingEnabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This box gets no initial value in onCreate; refreshAutosharing sets it from Core
                // on resume. Each change, whether from the user or from that refresh, is passed on
                // to Core.
                if (isChecked) {
                    Core.getInstance().setAutosharing(true);
                } else {
                    Core.getInstance().setAutosharing(false);
                }
            }
        });

        CheckBox cb = (CheckBox) findViewById(R.id.cbScreenAlwaysOn);
        // setChecked comes before the listener so the initial state is not written back to
        // AppPrefs.
        cb.setChecked(AppPrefs.getInstance().isDisplayAlwaysOn());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setDisplayAlwaysOn(isChecked);
            }
        });

        cb = ((CheckBox) findViewById(R.id.cbMapLocation));
        cb.setChecked(AppPrefs.getInstance().isMapLocation());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking does not store true directly; requestLocationAccess stores it only when
                // permission is held or granted. Unchecking stores false at once.
                if (isChecked) {
                    requestLocationAccess();
                } else {
                    AppPrefs.getInstance().setMapLocation(false);
                }
            }
        });

        cb = ((CheckBox) findViewById(R.id.cbShowTrail));
        cb.setChecked(AppPrefs.getInstance().isTrailesEnabled());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setTrailesEnabled(isChecked);
            }
        });

        SeekBar sb = (SeekBar) findViewById(R.id.trackInterval);
        // Progress is an index into TrackIntervals, from 0 to count minus one; for example, with 5
        // intervals the bar runs from 0 to 4.
        sb.setMax(TrackIntervals.getIntervalCount()-1);
        sb.setProgress(AppPrefs.getInstance().getTrackInterval());
        showInterval(AppPrefs.getInstance().getTrackInterval());
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label changes; nothing is stored until the touch ends.
                showInterval(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                AppPrefs.getInstance().setTrackInterval(progress);
                // The alarm is rescheduled with the interval value for the chosen index, not with
                // the index itself.
                AutoTrackService.scheduleAlarm(SettingsActivity.this, TrackIntervals.getInterval(progress));
            }
        });

        cb = ((CheckBox) findViewById(R.id.cbHideStatusIcon));
        cb.setChecked(AppPrefs.getInstance().isHideAutoTrackerIcon());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setHideAutoTrackerIcon(isChecked);
                // Changing the icon option reschedules the alarm, but only when the current
                // interval is positive.
                long interval = TrackIntervals.getInterval(AppPrefs.getInstance().getTrackInterval());
                if (interval > 0) {
                    AutoTrackService.scheduleAlarm(SettingsActivity.this, interval);
                }
            }
        });

        cb = ((CheckBox) findViewById(R.id.cbTrackingAtStartup));
        cb.setChecked(AppPrefs.getInstance().isEnableTrackingAtStartup());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setEnableTrackingAtStartup(isChecked);
            }
        });
    }

    /**
     * Index 0 shows the disabled text. Other values are treated as minutes: below 60 they show as
     * minutes, otherwise as whole hours by integer division. For example, 90 shows as 1 hour and
     * 30 shows as 30 minutes.
     */
    private void showInterval(int progress) {
        String interval = getString(R.string.abc_sending_is_disabled);
        if (progress > 0) {
            long minutes = TrackIntervals.getInterval(progress);
            interval = getString(R.string.abc_selected_sending_interval) + ": " +
                    (minutes < 60
                            ? minutes + getString(R.string.abc_minute_short)
                            : (minutes / 60) + getString(R.string.abc_hour_short));
        }
        ((TextView) findViewById(R.id.lbIntervalValue)).setText(interval);
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new SettingsReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction("Oblerex.Core.AUTOSHARING_DISABLE_FAILED");
        f.addAction("Oblerex.Core.AUTOSHARING_ENABLE_FAILED");
        f.addAction("Oblerex.Core.AUTOSHARING_DISABLED");
        f.addAction("Oblerex.Core.AUTOSHARING_ENABLED");
        MyApp.registerLocal(receiver, f);
        // The box is re-read from Core on every resume, because the receiver hears autosharing
        // broadcasts only while the screen is resumed.
        refreshAutosharing();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocal(receiver);
    }

    private class SettingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.AUTOSHARING_DISABLE_FAILED":
                case "Oblerex.Core.AUTOSHARING_ENABLE_FAILED":
                case "Oblerex.Core.AUTOSHARING_DISABLED":
                case "Oblerex.Core.AUTOSHARING_ENABLED":
                    // Every one of the four results, success or failure, just re-reads Core's
                    // state instead of trusting the checkbox.
                    refreshAutosharing();
            }
        }
    }

    /**
     * setChecked fires the checkbox listener only when the state actually changes.
     */
    private void refreshAutosharing() {
        ((CheckBox) findViewById(R.id.cbAutosharingEnabled)).setChecked(Core.getInstance().isAutoSharing());
    }

    /**
     * Called when the map-location box is checked; permission requests use code 111, which is
     * handled in onRequestPermissionsResult.
     */
    public void requestLocationAccess() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_location_required), new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            ActivityCompat.requestPermissions(SettingsActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    111);
                        }
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        111);
            }
            return;
        }

        // Reached only when fine-location permission is already granted.
        AppPrefs.getInstance().setMapLocation(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denied or cancelled request leaves the stored preference unchanged.
                    AppPrefs.getInstance().setMapLocation(true);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
