/*
 * Lets the user send one of several preset SMS command strings to a phone number. The number field
 * is prefilled from the "simNumber" extra, and the title comes from the device found by the "oid"
 * extra. The two public handlers take a View and read its tag as an index into seServers or
 * aibeileServers. They pass the chosen string, with the trimmed phone number, to Utils.sendSms.
 */
package ru.oblerex.asteriumapp.device_activation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class ReturnSmsActivity extends AppCompatActivity {
    // SMS commands that point a tracker back to the vendor's servers; the button tag selects the entry
    final String[] seServers = {
            "pw,123456,ip,58.96.181.173,8001# pw,523681,ip,58.96.181.173,8001#",
            "pw,123456,ip,54.207.93.14,8001# pw,523681,ip,54.207.93.14,8001#",
            "pw,123456,ip,54.153.6.9,8001# pw,523681,ip,54.153.6.9,8001#",
            "pw,123456,ip,54.169.10.136,8001# pw,523681,ip,54.169.10.136,8001#",
            "pw,123456,ip,52.28.132.157,8001# pw,523681,ip,52.28.132.157,8001#"
    };
    /**
     * Same format and same tag-index lookup as seServers, used by onBackToAibeile.
     */
    final String[] aibeileServers = {
            "pw,123456,ip,a62.gps18.com,7755# pw,523681,ip,a62.gps18.com,7755#",
            "pw,123456,ip,112.95.164.119,7755# pw,523681,ip,112.95.164.119,7755#"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_return_sms);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // A null extra leaves the field as the layout defines it.
        String phone = getIntent().getStringExtra("simNumber");
        if (null != phone) {
            ((EditText) findViewById(R.id.tePhone)).setText(phone);
        }

        long deviceId = getIntent().getLongExtra("oid", 0);
        Device device = Core.getInstance().getObject(deviceId);
        if (null != device) {
            getSupportActionBar().setTitle(device.name);
        }
    }

    private void sendSms(String command) {
        // An empty command sends nothing.
        if (command.length() < 1) return;

        Utils.sendSms(
                this,
                ((EditText) findViewById(R.id.tePhone)).getText().toString().trim(),
                command,
                getString(R.string.abc_sms_copied_to_clipboard)
        );
    }

    public void onBackToSe(View view) {
        // The tag must be a String holding a decimal index: "2" selects the third entry. A
        // non-numeric tag throws NumberFormatException, and an index past the array end throws
        // ArrayIndexOutOfBoundsException.
        int index = Integer.parseInt((String) view.getTag());
        sendSms(seServers[index]);
    }

    public void onBackToAibeile(View view) {
        // The same tag rule applies here. This array has two entries, so only "0" and "1" are in
        // range.
        int index = Integer.parseInt((String) view.getTag());
        sendSms(aibeileServers[index]);
    }
}
