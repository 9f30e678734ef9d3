/*
 * Registers a new account from an email address. After a local length check, the address and the
 * app's language string go to ApiClient.register, with its two other arguments passed as null. A
 * progress dialog covers the request, and the callback either confirms success and closes the
 * screen on the user's tap or maps the server's error code to an alert. A second button sends a
 * preset SMS text, looked up by resource name, to the phone number typed into the form.
 */
package ru.oblerex.asteriumapp.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.api.ApiCallback;
import ru.oblerex.asteriumapp.api.ApiClient;
import ru.oblerex.asteriumapp.api.ApiRequest;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.dialog.Utils;

public class RegistrationActivity extends AppCompatActivity
{
	private boolean resumed = false;
	private TextView errorLabel;
	/**
	 * Null when no dialog is shown; showProgress creates one only from null and clears it on
	 * dismiss, so a second tap never stacks dialogs.
	 */
	private AlertDialog progressDialog;

	protected void onResume()
	{
		super.onResume();
		this.resumed = true;
	}

	protected void onPause()
	{
		super.onPause();
		this.resumed = false;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registration);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		errorLabel = (TextView)findViewById(R.id.lbError);
	}


	//=================================================== HANDLERS ========================================================

	public void onClickRegister(View view) throws JSONException
	{
		hideError();
		String email = ((EditText)findViewById(R.id.teEmail)).getText().toString().trim();
		if(email.length() < 5)
		{
			showError(getString(R.string.abc_err_please_enter_correct_email));
		}
		else
		{
			showProgress(true);
			String lang = getString(R.string.abc_app_lang);
			ApiClient.getInstance().register(email, lang, null, null, new ApiRequest(this, new ApiCallback() {
				@Override
				public void onResponse(boolean timeout, JSONObject response) throws JSONException
				{
					// a screen paused while the request ran still gets its answer
					if(!isFinishing())
					{
						showProgress(false);
						// Success needs a non-null response whose result is 0; a missing result
						// field makes getLong throw JSONException instead of reaching the error
						// branch.
						if(response != null && 0 == response.getLong("result"))
						{
							Utils.showConfirmDialog(RegistrationActivity.this, getString(R.string.abc_thanks_for_reg), getString(R.string.abc_reg_successfull), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									RegistrationActivity.this.finish();
								}
							});
						}
						else
						{
							// A null response, or one without a code field, yields -1, which only
							// the default case handles.
							int code = (response == null || !response.has("code")) ? -1 : response.getInt("code");
							String error;
							switch(code)
							{
								case 8005:
									// Code 8005 gets a shorter message when Utils.isWatch reports
									// a watch, and the full one otherwise.
									error = (Utils.isWatch()) ? getString(R.string.abc_err_device_id_not_found_simple) : getString(R.string.abc_err_device_id_not_found);
									break;
								case 4003:
									error = getString(R.string.abc_err_user_already_exists);
									break;
								case 4004:
									error = getString(R.string.abc_err_device_already_registered);
									break;
								default:
									error = getString(R.string.abc_err_registration_failed);
									break;
							}
							Utils.showAlert(RegistrationActivity.this, getString(R.string.abc_error), error);
						}
					}
				}
			}));
		}
	}


	//================================================= UTILS ============================================================

	private void showProgress(boolean show)
	{
		if(show && this.progressDialog == null)
		{
			this.progressDialog = OblerexHelper.createProgressDialog(this, getString(R.string.abc_reg_in_progress), null, true, true);
			this.progressDialog.show();
		}
		else if(!show && this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	private void showError(String msg)
	{
		errorLabel.setText(msg);
		errorLabel.setVisibility(View.VISIBLE);
	}

	private void hideError()
	{
		errorLabel.setVisibility(View.GONE);
	}

	public void onClickSms1(View view)
	{
		// The SMS text comes from a string resource fetched by its name through Utils rather than
		// through R.
		sendSmsToPhone(Utils.getStringResource("g36_sms"));
	}

	private void sendSmsToPhone(String sms)
	{
		// An empty text sends nothing; the phone number is read only after this check, trimmed,
		// and passed with the clipboard notice string to Utils.sendSms.
		if(sms.length() >= 1)
		{
			String phone = ((EditText)findViewById(R.id.tePhone)).getText().toString().trim();
			Utils.sendSms(RegistrationActivity.this, phone, sms, getString(R.string.abc_sms_copied_to_clipboard));
		}
	}
}
