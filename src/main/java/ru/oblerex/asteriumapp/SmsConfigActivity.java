/*
 * Screen for sending configuration SMS messages to a tracker's SIM number, prefilled from the
 * simNumber intent extra. One button sends the text shown in the content label. Other buttons pick
 * a fixed command from one of two arrays, using the index stored in the button's tag. Every path
 * goes through sendSms, which hands the phone field and text to Utils.sendSms.
 */
package ru.oblerex.asteriumapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class SmsConfigActivity extends BaseActivity {
    /**
     * Indexed by the tag of the buttons handled in onBackToSe; the aibeile array works the same
     * way for onBackToAibeile.
     */
    final String[] seCommands = new String[]{
            "pw,123456,ip,58.96.181.173,8001# pw,523681,ip,58.96.181.173,8001#",
            "pw,123456,ip,54.207.93.14,8001# pw,523681,ip,54.207.93.14,8001#",
            "pw,123456,ip,54.153.6.9,8001# pw,523681,ip,54.153.6.9,8001#",
            "pw,123456,ip,54.169.10.136,8001# pw,523681,ip,54.169.10.136,8001#",
            "pw,123456,ip,52.28.132.157,8001# pw,523681,ip,52.28.132.157,8001#"
    };

    final String[] aibeileCommands = new String[]{
            "pw,123456,ip,a62.gps18.com,7755# pw,523681,ip,a62.gps18.com,7755#",
            "pw,123456,ip,112.95.164.119,7755# pw,523681,ip,112.95.164.119,7755#"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_config);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String simNumber = getIntent().getStringExtra("simNumber");
        if (simNumber != null) {
            ((EditText) findViewById(R.id.tePhone)).setText(simNumber);
        }
    }

    private void sendSms(String content) {
        // Empty content sends nothing; the phone number is trimmed but not checked here.
        if (content.length() < 1) {
            return;
        }

        Utils.sendSms(
                this,
                ((EditText) findViewById(R.id.tePhone)).getText().toString().trim(),
                content,
                getString(R.string.abc_sms_copied_to_clipboard));
    }

    public void onSendSms(View view) {
        TextView lbContent = (TextView) findViewById(R.id.lbSmsContent);
        sendSms(lbContent.getText().toString());
    }

    public void onBackToSe(View view) {
        // The tag must be a String holding a decimal index within the array's bounds; for example,
        // the tag "2" selects the third command.
        String index = (String) view.getTag();
        int idx = Integer.parseInt(index);
        sendSms(seCommands[idx]);
    }

    public void onBackToAibeile(View view) {
        String index = (String) view.getTag();
        int idx = Integer.parseInt(index);
        sendSms(aibeileCommands[idx]);
    }
}
