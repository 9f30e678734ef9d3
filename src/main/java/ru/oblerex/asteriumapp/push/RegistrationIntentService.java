/*
 * Runs once per start intent on the IntentService worker thread. It fetches a push token for the
 * app's sender id and stores it in the static field.
 */
package ru.oblerex.asteriumapp.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * Obtains this install's push token from Google Play services' token service. The token waits in
 * the static field until Core, on the next Oblerex.Wire.CONNECTED, sends it with
 * enable_push_notifications and clears the field.
 */
public class RegistrationIntentService extends IntentService {
    /**
     * volatile because the worker thread writes it and other threads read it. null means no token
     * is waiting.
     */
    public static volatile String token = null;

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
        } catch (IOException e) {
            Log.w("RegistrationIntentService", "no push token", e);
        }
    }
}
