/*
 * Runs a visible countdown and then sends a danger alarm through Core, adding coordinates when a
 * location fix exists. onResume starts locating once. After the location permission is settled,
 * startLocating launches a background fetch into the shared currentLocation and a Timer that
 * lowers the counter from 9 once per second. At zero the alarm is sent, and sent again with
 * coordinates if the fix arrives later. A local broadcast receiver, live only between onResume and
 * onPause, resends on reconnect, retries 5 seconds after a failure and shows the sent label once
 * Core confirms.
 */
package ru.oblerex.asteriumapp;

import android.Manifest.permission;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.Utils;

public class AlertActivity extends BaseActivity {
    /**
     * Seconds left. Each timer tick lowers it by one and stops at 0, so 9 ticks of 1000 ms reach
     * the alarm about 9 seconds after locating starts.
     */
    private int counter = 9;
    private Timer timer = null;
    private TextView counterView = null;

    /**
     * Snapshot of Core's last alarm time. A larger value in Core later means a newer alarm was
     * confirmed, and an equal one means the current alarm is still unconfirmed.
     */
    private long lastAlarmTime = 0;

    /**
     * Guards onResume so permission handling, the location task and the timer are started only
     * once per activity instance.
     */
    private boolean locatingStarted = false;
    /**
     * Filled in place by the location task and read on the UI thread. Until it is set it has no
     * accuracy and its accuracy reads 0, which sendAlarm treats as no coordinates.
     */
    private final Location currentLocation = new Location("");
    private AsyncTask locationTask = null;

    private Thread retryThread = null;

    /**
     * Set after the first alarm without a fix, so later ticks at zero do not resend it while
     * waiting for coordinates.
     */
    private boolean locationTimedOut = false;

    /**
     * Set only once the alarm goes out with a fix; it gates the panel swap in sendAlarm and the
     * sent label on ALARM_SENT.
     */
    private boolean counterFinished = false;

    /**
     * Set once the location permission is refused: the countdown then runs without a fix.
     */
    private boolean locationDenied = false;

    private AlertActivity.AlertReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        lastAlarmTime = Core.getInstance().getLastAlarmTime();

        counterView = (TextView) findViewById(R.id.lbCounter);
        counterView.setText(""+counter);

        timer = new Timer();

        // Built here but started only by startLocating; a null result from fetchLocation leaves
        // currentLocation empty and the spinner showing.
        locationTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Location location = OblerexHelper.fetchLocation(AlertActivity.this, 0);
                if (location != null) {
                    currentLocation.set(location);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.locatingProgress).setVisibility(View.INVISIBLE);
                        }
                    });
                }

                return null;
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Stops a pending 5-second retry, the countdown and the location fetch so none of them
        // touches this activity after it is gone.
        if (retryThread != null) {
            retryThread.interrupt();
        }

        timer.cancel();
        if (locationTask != null) {
            locationTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void startLocating() {
        // Without the permission it is asked for first. The result for request 106 calls this
        // method again; refused, the countdown runs and the alarm goes without coordinates.
        if (!locationDenied && android.support.v4.content.ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_FINE_LOCATION)) {
                OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_location_required), new BooleanCallback() {
                    @Override
                    public void onResult(boolean value) {
                        if (value) {
                            android.support.v4.app.ActivityCompat.requestPermissions(AlertActivity.this,
                                    new String[]{permission.ACCESS_FINE_LOCATION}, 106);
                        } else {
                            locationDenied = true;
                            startLocating();
                        }
                    }
                });
            }
            else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{permission.ACCESS_FINE_LOCATION}, 106);
            }
        }
        else {
            // With the permission refused no fetch runs, so the alarm goes out without
            // coordinates.
            if (!locationDenied) {
                locationTask.execute();
            }
            locatingStarted = true;

            // First tick after 1000 ms, then every 1000 ms; the task runs on the Timer thread, so
            // view updates are posted to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (counter > 0) {
                        counter--;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println(">>> tick");
                            counterView.setText(""+counter);
                            // Ticks keep coming at zero until a fix exists. Example: with the fix
                            // arriving 12 s after the start, the tick at 9 s sends once without
                            // coordinates, and the first tick after the fix sends again with them
                            // and cancels the timer.
                            if (counter == 0) {
                                if (currentLocation.hasAccuracy()) {
                                    findViewById(R.id.locatingProgress).setVisibility(View.INVISIBLE);
                                    timer.cancel();

                                    counterFinished = true;

                                    sendAlarm();
                                }
                                else if (!locationTimedOut) {
                                    locationTimedOut = true;
                                    sendAlarm();
                                }
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    private void sendAlarm() {
        // Refreshing the snapshot makes the CONNECTED resend and the onResume check compare
        // against the time known when this send started.
        lastAlarmTime = Core.getInstance().getLastAlarmTime();

        if (counterFinished && findViewById(R.id.counterPanel) != null) {
            findViewById(R.id.counterPanel).setVisibility(View.GONE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        // Nothing is queued while disconnected; the CONNECTED broadcast triggers the resend.
        if (Wire.getInstance().isConnected()) {
            // An accuracy of 0, as in the unset location, yields null values and no map link; the
            // link goes on its own line only when both latitude and longitude are present.
            Double lat = currentLocation.getAccuracy() > 0 ? currentLocation.getLatitude() : null;
            Double lon = currentLocation.getAccuracy() > 0 ? currentLocation.getLongitude() : null;
            Double acc = currentLocation.getAccuracy() > 0 ? (double)currentLocation.getAccuracy() : null;
            String coordsUrl = lat != null && lon != null ? "\n" + Utils.buildMapsUrl(lat, lon) : "";

            Core.getInstance().sendAlarm(getString(R.string.abc_i_am_in_danger) + coordsUrl, lat, lon, acc);
        }
    }

    @Override
    protected void onResume() {
        if (!locatingStarted) {
            startLocating();
        }

        // Catches a confirmation that arrived while the receiver was unregistered.
        if (Core.getInstance().getLastAlarmTime() > lastAlarmTime) {
            showAlarmSent();
        }

        receiver = new AlertReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.ALARM_FAILED");
        filter.addAction("Oblerex.Core.ALARM_SENT");
        filter.addAction("Oblerex.Wire.CONNECTED");
        // Registered here and removed in onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        MyApp.registerLocal(receiver, filter);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        MyApp.unregisterLocal(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 106: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    // Any result other than a grant sets locationDenied, and startLocating then
                    // runs the countdown without a fetch.
                    locationDenied = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                    startLocating();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onCancelClick(View view) {
        // Cancelling before the counter reaches 0 means no alarm is sent.
        timer.cancel();
        finish();
    }

    public void showAlarmSent() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.lbSent).setVisibility(View.VISIBLE);
    }

    private class AlertReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    if (counter == 0 && Core.getInstance().getLastAlarmTime() == lastAlarmTime) {
                        // alarm has not been confirmed yet,
                        // submit it again after connected
                        sendAlarm();
                    }
                    break;

                case "Oblerex.Core.ALARM_FAILED":
                    // Interrupting the previous retry ends its sleep silently, so a burst of
                    // failures leads to one resend, 5000 ms after the latest failure.
                    if (retryThread != null) {
                        retryThread.interrupt();
                    }

                    retryThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                                sendAlarm();
                            } catch (InterruptedException ex) {
                            }
                        }
                    });

                    retryThread.start();
                    break;

                case "Oblerex.Core.ALARM_SENT":
                    // A confirmation of the alarm sent without a fix does not show the label; it
                    // appears after the alarm with coordinates.
                    if (counterFinished) {
                        showAlarmSent();
                    }
                    break;
            }
        }
    }
}
