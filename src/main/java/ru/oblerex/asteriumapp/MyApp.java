package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.c.m;

import com.google.android.gms.common.api.c;
import com.vk.sdk.f;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.dialog.OblerexApp;

public class MyApp extends OblerexApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        android.support.b.a_2.a(this);
    }

    /**
     * Holds whatever was passed to setInstance; null until then.
     */
    private static c instance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        tokenTracker.a();
        f.a(getApplicationContext());
    }

    /**
     * Its callback is left empty.
     */
    com.vk.sdk.c_2 tokenTracker = new com.vk.sdk.c_2() {
        @Override
        public void a(com.vk.sdk.b_2 oldToken, com.vk.sdk.b_2 newToken) {
        }
    };

    /**
     * NEW_TASK is added to every intent sent here, including the system-wide one in
     * broadcastIntent.
     */
    public static void sendLocal(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m.a(getAppContext()).a(intent);
    }

    public static void registerLocal(BroadcastReceiver receiver, IntentFilter filter) {
        m.a(getAppContext()).a(receiver, filter);
    }

    public static void unregisterLocal(BroadcastReceiver receiver) {
        m.a(getAppContext()).a(receiver);
    }

    /**
     * The same intent goes out twice, locally and system-wide. A receiver registered both ways
     * gets it twice.
     */
    public static void broadcastIntent(Intent localIntent) {
        sendLocal(localIntent);
        getAppContext().sendBroadcast(localIntent);
    }

    public static c getInstance() {
        return instance;
    }

    public static void setInstance(c instance) {
        MyApp.instance = instance;
    }

    @Override
    public void onLowMemory() {
        // Called with a null activity.
        OblerexHelper.releaseServices((Activity)null);
        super.onLowMemory();
    }
}
