/*
 * Screen for registering a watch device. The user enters a name, a device id and an optional phone
 * number, and the Add handler validates them before sending an add request with the fixed model
 * "G36". A progress dialog shows while the request runs. On a result of 0, the new object's oid is
 * kept, the object list is reloaded, and the confirmation dialog's button calls onFinish, which
 * returns the oid with RESULT_OK. Other results map known error codes to messages in an alert. A
 * separate handler sends a prepared SMS to the entered phone number.
 */
package ru.oblerex.asteriumapp.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.api.ApiCallback;
import ru.oblerex.asteriumapp.api.ApiClient;
import ru.oblerex.asteriumapp.api.ApiRequest;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class AddDeviceActivity extends BaseActivity
{

    /**
     * Shows local validation errors only; server errors appear in an alert dialog instead.
     */
    private TextView errorLabel;

    /**
     * Set in onResume and cleared in onPause.
     */
    private boolean resumed = false;

    private AlertDialog progressDialog;
    /**
     * Stays 0 until a successful response sets it; onFinish returns whatever value it holds.
     */
    private long deviceOid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(tb);

        errorLabel = (TextView) findViewById(R.id.lbError);
    }

    /**
     * No request is sent unless the trimmed name is non-empty and the trimmed id has at least 10
     * characters.
     */
    public void onClickAdd(View v) throws JSONException
    {

        String name = ((EditText) findViewById(R.id.teName)).getText().toString().trim();
        String id = ((EditText) findViewById(R.id.teDeviceId)).getText().toString().trim();
        String phone = ((EditText) findViewById(R.id.tePhone)).getText().toString().trim();

        if (name.length() < 1)
        {
            showError(getString(R.string.abc_enter_device_name));
            return;
        }

        // Example: 123456789 (9 characters) is rejected and 1234567890 passes; only the length is
        // checked, not the content.
        if (id.length() < 10)
        {
            showError(getString(R.string.abc_err_please_enter_correct_id));
            return;
        }

        setProgressShown(true);

        // An empty phone field is sent as null rather than as an empty string.
        ApiClient.getInstance().addDevice(id, "G36", phone.length() < 1 ? null : phone, name, new ApiRequest(this, new ApiCallback()
        {
            @Override
            public void onResponse(boolean success, JSONObject response) throws JSONException
            {
                // A paused screen still takes the answer; only a finished one ignores it
                if( isFinishing() || isDestroyed() )
                    return;

                // The progress dialog is dismissed before either outcome, so the confirmation or
                // error alert appears without it.
                setProgressShown(false);

                // A null response counts as failure and is given code -1, which leads to the
                // generic failure message.
                if (response != null && 0 == response.getLong("result"))
                {
                    // The oid is read from the "object" member of the response; a success response
                    // without it throws JSONException from this callback.
                    deviceOid = response.getJSONObject("object").getLong("oid");
                    Core.getInstance().loadObjects();

                    Utils.showConfirmDialog(AddDeviceActivity.this,
                            getString(R.string.abc_device_adding),
                            getString(R.string.abc_device_added),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    onFinish();
                                }
                            });
                }
                else
                {
                    // Example: a response with result 1 and code 9002 shows the already-registered
                    // message, while one with no code falls to the default message.
                    int code = response != null && response.has("code") ? response.getInt("code") : -1;

                    String errorMsg;

                    switch (code)
                    {
                        case 8005:
                            errorMsg = getString(R.string.abc_err_device_id_not_found_simple);
                            break;
                        case 9002:
                            errorMsg = getString(R.string.abc_err_device_already_registered);
                            break;
                        default:
                            errorMsg = getString(R.string.abc_err_fail_to_add_device);
                    }

                    Utils.showAlert(AddDeviceActivity.this, getString(R.string.abc_error), errorMsg);
                }
            }
        }));
    }

    private void setProgressShown(boolean show)
    {
        // Each branch checks the current field, so a repeated show or a repeated hide does
        // nothing, and at most one dialog exists at a time.
        if (show && progressDialog == null)
        {
            progressDialog = OblerexHelper.createProgressDialog(this, getString(R.string.abc_adding_device_in_progress), null, true, true);
            progressDialog.show();
        }
        else if (!show && progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String error)
    {
        // Once shown, the label stays visible; a later valid submission does not hide it.
        errorLabel.setText(error);
        errorLabel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    public void onClickSms1(View v)
    {
        String smsText = Utils.getStringResource("g36_sms");
        sendSmsText(smsText);
    }

    private void sendSmsText(String smsText)
    {
        // An empty resource string means no SMS is sent.
        if (smsText.length() < 1)
            return;

        // The phone number is read when the SMS is sent, not taken from the last Add attempt, so
        // edits made after Add are used.
        String phone = ((EditText) findViewById(R.id.tePhone)).getText().toString().trim();
        Utils.sendSms(this, phone, smsText, getString(R.string.abc_sms_copied_to_clipboard));
    }

    public void onFinish()
    {
        Intent data = new Intent();
        // The oid is stored as a long, so the receiving screen must read it with getLongExtra and
        // the key "oid".
        data.putExtra("oid", deviceOid);

        setResult(Activity.RESULT_OK, data);

        finish();
    }
}
