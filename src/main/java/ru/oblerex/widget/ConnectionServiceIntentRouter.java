/*
 * Routes two ConnectionService broadcast actions. A connection-state change goes to
 * SoftTrackerBaseWidget.broadcastToAll with its connected flag. A state change either calls
 * TrackerWrapper.enableTracking when keepStarted is set, or goes to broadcastToAll with its
 * enabled flag. Any other action is ignored.
 */
package ru.oblerex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.oblerex.mobiletracker.ConnectionService;
import ru.oblerex.mobiletracker.TrackerWrapper;

public class ConnectionServiceIntentRouter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch(intent.getAction()){
            case ConnectionService.ACTION_CONNECTION_STATE_CHANGE:
                SoftTrackerBaseWidget.broadcastToAll(context, intent.getAction(), "connected", intent.getBooleanExtra("connected",false));
                break;
            case ConnectionService.ACTION_STATE_CHANGE:
                // An absent keepStarted extra reads as false, so the enabled flag is forwarded
                // instead.
                if (intent.getBooleanExtra("keepStarted",false)){
                    TrackerWrapper.enableTracking(context);
                } else {
                    SoftTrackerBaseWidget.broadcastToAll(context, intent.getAction(), "enabled", intent.getBooleanExtra("enabled", false));
                }
                break;
            default:
                break;
        }
    }
}
