/*
 * Application class that installs multidex and, in onCreate, creates the Core singleton and starts
 * VK token tracking. When the startup preference is on, onCreate also enables TrackerWrapper
 * tracking. Its static helpers send intents through LocalBroadcastManager to in-process receivers,
 * such as the activities' receivers, or through both local and system broadcast. It also keeps one
 * GoogleApiClient for shared use.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKSdk;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.dialog.OblerexApp;

public class MyApp extends OblerexApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files can load.
        android.support.multidex.MultiDex.install(this);
    }

    /**
     * Holds whatever was passed to setGoogleApiClient; null until then.
     */
    private static GoogleApiClient googleApiClient = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Called only to create the singleton early.
        Core.getInstance();
        tokenTracker.startTracking();
        VKSdk.initialize(getApplicationContext());
        // the setting "start tracking at startup" (SettingsActivity)
        if (ru.oblerex.dialog.AppPrefs.getInstance().isEnableTrackingAtStartup()) {
            ru.oblerex.mobiletracker.TrackerWrapper.enableTracking(getApplicationContext());
        }
    }

    /**
     * Field initializers run before onCreate, so the tracker exists when startTracking is called;
     * token changes are ignored.
     */
    com.vk.sdk.VKAccessTokenTracker tokenTracker = new com.vk.sdk.VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(com.vk.sdk.VKAccessToken oldToken, com.vk.sdk.VKAccessToken newToken) {
        }
    };

    public static void sendLocal(Intent intent) {
        // The flag is added to the caller's Intent itself, so the system broadcast in
        // broadcastIntent carries it too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    public static void registerLocal(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocal(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
    }

    public static void broadcastIntent(Intent localIntent) {
        sendLocal(localIntent);
        getAppContext().sendBroadcast(localIntent);
    }

    public static GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public static void setGoogleApiClient(GoogleApiClient googleApiClient) {
        MyApp.googleApiClient = googleApiClient;
    }

    @Override
    public void onLowMemory() {
        // The cast picks the Activity overload of releaseServices and passes null.
        OblerexHelper.releaseServices((Activity)null);
        super.onLowMemory();
    }
}
