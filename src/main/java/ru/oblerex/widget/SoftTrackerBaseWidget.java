/*
 * Drives a home-screen widget that shows tracker state and starts or stops tracking. Taps on the
 * widget's buttons send broadcasts back here, which call TrackerWrapper to start or stop tracking.
 * State broadcasts from ConnectionService set three static flags that every widget size subclass
 * shares, and each subclass then redraws its own widgets. Subclasses supply the size code and
 * layout, and updateWidget turns the flags into button, progress and label visibility. Any other
 * action starts a short background poll that re-reads the tracker state and sends UPDATE to all
 * four size classes.
 */
package ru.oblerex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;
import ru.oblerex.mobiletracker.ConnectionService;
import ru.oblerex.mobiletracker.TrackerWrapper;

public class SoftTrackerBaseWidget extends AppWidgetProvider {
    /**
     * Static and volatile so the size subclasses, the receiver thread and the polling thread all
     * read one shared state; in the poll, enabled comes from TrackerWrapper.isBound.
     */
    protected static volatile boolean enabled = false;
    /**
     * True while enabled but not yet connected; it drives the progress views.
     */
    protected static volatile boolean busy = false;
    protected static volatile boolean connected = false;

    /**
     * Compared with 2 in updateWidget: only above 2 are the state label and progress bar set.
     */
    protected int getSizeCode(){
        return 4;
    }
    protected int getLayoutId(){
        return WidgetResources.LayoutResources.soft_tracker_widget_4x1;
    }
    /**
     * The ComponentName uses getClass(), so only instances of the runtime subclass are redrawn;
     * nothing happens when none are placed.
     */
    protected void refreshWidgets(Context context) {
        // Get all ids
        AppWidgetManager gm = AppWidgetManager.getInstance(context
                .getApplicationContext());
        int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context
                .getApplicationContext(), this.getClass()));

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            this.onUpdate(context, gm, appWidgetIds);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first dispatches the standard widget actions to onUpdate, onEnabled and
        // the rest, before the custom actions below.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "Oblerex.SoftTrackerBaseWidget.UPDATE":
                refreshWidgets(context);
                return;
            case "Oblerex.SoftTrackerBaseWidget.START_MOBILE_TRACKER":
                // OFF opens settings and stops here; NET only warns and then leaves the inner
                // switch to start tracking; any other provider starts tracking silently.
                switch (Utils.getLocationProvider(context)) {
                    case OFF:
                        Utils.openLocationSettings(context);
                        Toast.makeText(context, WidgetResources.StringResources.abc_toast_please_enable_gps, Toast.LENGTH_LONG).show();
                        return;
                    case NET:
                        Toast.makeText(context, WidgetResources.StringResources.abc_toast_gps_accuracy_lowered_in_settings, Toast.LENGTH_LONG).show();
                }
                TrackerWrapper.enableTracking(context);
                // break rather than return, so start and stop fall through to the polling thread,
                // which shows the new state once it settles.
                break;
            case "Oblerex.SoftTrackerBaseWidget.STOP_MOBILE_TRACKER":
                TrackerWrapper.disableTracking(context);
                break;
            case ConnectionService.ACTION_STATE_CHANGE:
                // Each extra is optional and only enabled triggers a redraw; switching on marks
                // the widget busy until a connection broadcast, and switching off also clears
                // connected.
                if (intent.hasExtra("enabled")) {
                    enabled = intent.getBooleanExtra("enabled", false);
                    busy = enabled;
                    if (!enabled)
                        connected = false;
                    refreshWidgets(context);
                }
                // A reported auth failure clears the stored tracker password.
                if (intent.hasExtra("authFailed") && intent.getBooleanExtra("authFailed", false)) {
                    AppPrefs.getInstance().setTrackerPassword(null);
                }
                if (intent.hasExtra("uniqueId")) {
                    String imei = intent.getStringExtra("uniqueId");
                    AppPrefs.getInstance().setTrackerUniqueId(imei);
                }
                // the broadcast carries the state: no re-read that could overwrite it
                return;
            case ConnectionService.ACTION_CONNECTION_STATE_CHANGE:
                // A missing extra reads as disconnected; with enabled true and connected false,
                // busy becomes true and the progress views show.
                connected = intent.getBooleanExtra("connected", false);
                busy = !connected & enabled;
                refreshWidgets(context);
                return;
        }

        // re-read the tracker state and refresh all widgets a few times
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    enabled = TrackerWrapper.isBound(context);
                    connected = TrackerWrapper.isEnabled(context);
                    busy = !connected & enabled;
                    broadcastToAll(context, "Oblerex.SoftTrackerBaseWidget.UPDATE", "dummy", true);
                    try {
                        // An interrupt is only printed and the loop continues.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager gm, int[] appWidgetIds) {
        // Every id gets the same size code and layout from the subclass.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(context, gm, appWidgetIds[i], getSizeCode(), getLayoutId());
        }
    }

    @Override
    public void onEnabled(Context context) {
        enabled = TrackerWrapper.isBound(context);
        // connected can only be true when bound; nothing is drawn here, the next onUpdate shows
        // it.
        connected = enabled && TrackerWrapper.isEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Builds a fresh RemoteViews from the static flags each time, so start and stop are never
     * shown together.
     */
    public void updateWidget(Context context, AppWidgetManager gm,
                                    int id, int size, int layout) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layout);

        // states
        rv.setViewVisibility(WidgetResources.IdResources.btnStart, enabled ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(WidgetResources.IdResources.btnStop, enabled ? View.VISIBLE : View.GONE);

        Intent start = new Intent(context, getClass());
        start.setAction("Oblerex.SoftTrackerBaseWidget.START_MOBILE_TRACKER");
        start.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Using the widget id as request code keeps one PendingIntent per widget, because extras
        // alone don't make PendingIntents distinct and one would overwrite the others.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, id, start, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(WidgetResources.IdResources.btnStart, startPendingIntent);

        Intent stop = new Intent(context, getClass());
        stop.setAction("Oblerex.SoftTrackerBaseWidget.STOP_MOBILE_TRACKER");
        stop.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, id, stop, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(WidgetResources.IdResources.btnStop, stopPendingIntent);

        // INVISIBLE rather than GONE keeps the view's space, so the layout doesn't shift while
        // busy toggles.
        rv.setViewVisibility(WidgetResources.IdResources.progress, busy ? View.VISIBLE : View.INVISIBLE);

        // Only layouts with a size code above 2 have these views; the label hides while busy and
        // otherwise shows connected or disabled text and color.
        if (size>2) {
            rv.setViewVisibility(WidgetResources.IdResources.progressBar, busy ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(WidgetResources.IdResources.lbState, busy ? View.GONE : View.VISIBLE);
            rv.setTextViewText(WidgetResources.IdResources.lbState,
                    context.getString(connected ? WidgetResources.StringResources.abc_state_connected : WidgetResources.StringResources.abc_state_disabled));
            rv.setTextColor(WidgetResources.IdResources.lbState,
                    context.getResources().getColor(connected ? WidgetResources.ColorResources.abc_color_hl_text : WidgetResources.ColorResources.abc_color_dark_text));
        }

        // While enabled but not connected, neither the online nor the offline indicator shows.
        rv.setViewVisibility(WidgetResources.IdResources.smallOnline, connected && enabled ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(WidgetResources.IdResources.smallOffline, enabled ? View.INVISIBLE : View.VISIBLE);

        // Instruct the widget manager to update the widget
        gm.updateAppWidget(id, rv);
    }

    /**
     * Setting the class makes the broadcast explicit, so only that provider gets it;
     * FLAG_RECEIVER_FOREGROUND gives it foreground priority.
     */
    public static void sendBroadcastTo(Context context, Class<?> widget, String action, String extra, boolean value) {
        Intent stateChanged = new Intent(action);
        stateChanged.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        stateChanged.setClass(context, widget);
        stateChanged.putExtra(extra, value);
        context.sendBroadcast(stateChanged);
    }

    /**
     * Sends to all four size classes even when some have no placed widgets; each receiver then
     * refreshes only its own ids.
     */
    public static void broadcastToAll(Context context, String action, String extra, boolean value) {
        sendBroadcastTo(context, SoftTrackerWidget_1x1.class, action, extra, value);
        sendBroadcastTo(context, SoftTrackerWidget_2x1.class, action, extra, value);
        sendBroadcastTo(context, SoftTrackerWidget_3x1.class, action, extra, value);
        sendBroadcastTo(context, SoftTrackerWidget_4x1.class, action, extra, value);
    }
}
