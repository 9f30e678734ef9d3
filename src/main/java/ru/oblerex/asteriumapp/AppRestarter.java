/*
 * Restarts the app at its splash screen when the Wire connection is not connected, connecting or
 * started; restartIfNeeded reports whether it did so.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Intent;

import ru.oblerex.asteriumapp.wire.Wire;

public class AppRestarter {
    public static boolean restartIfNeeded(Activity activity) {
        if (Wire.getInstance().isConnected() || Wire.getInstance().isConnecting() || Wire.getInstance().isStarted()) {
            return false;
        }

        System.out.println(" !!! Restarting app...");
        restartApp(activity);
        return true;
    }

    public static void restartApp(Activity activity) {
        activity.finish();
        Intent intent = new Intent(MyApp.getAppContext(), SplashActivity.class);
        // NEW_TASK is needed because the start goes through the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MyApp.getAppContext().startActivity(intent);
    }
}
