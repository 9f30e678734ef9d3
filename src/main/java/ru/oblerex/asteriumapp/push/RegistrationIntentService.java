package ru.oblerex.asteriumapp.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Obtains this install's push token. The token waits in the static field until Core, on the next
 * Oblerex.Wire.CONNECTED, sends it with enable_push_notifications and clears the field.
 * The token is made on the device once and kept in its own preferences, so it stays the same
 * from one start to the next.
 */
public class RegistrationIntentService extends IntentService {
    public static volatile String token = null;

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("OblerexPush", MODE_PRIVATE);
        String instanceToken = prefs.getString("instanceToken", null);
        if (instanceToken == null) {
            instanceToken = UUID.randomUUID().toString();
            prefs.edit().putString("instanceToken", instanceToken).apply();
        }
        token = instanceToken;
    }
}
