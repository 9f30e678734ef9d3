/*
 * Lets the signed-in user change their password. Every edit in the three fields re-runs local
 * validation, which sets inline errors and enables or dims the save button. Pressing save shows a
 * progress dialog and hands the current and new passwords to Core. The outcome arrives as a local
 * broadcast to a receiver that is registered in onResume and removed in onPause. The receiver
 * closes the dialog and then either stores the new password and closes the screen, or shows an
 * error toast.
 */
package ru.oblerex.asteriumapp.password;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.dialog.AppPrefs;
import ru.oblerex.dialog.Utils;

public class ChangePasswordActivity extends BaseActivity {
    private AlertDialog progressDialog = null;
    private PasswordReceiver receiver = null;

    private TextInputEditText curPasswordInput;
    private TextInputEditText confirmPasswordInput;
    private TextInputLayout confirmPasswordLayout;
    private TextInputEditText newPasswordInput;
    private TextInputLayout newPasswordLayout;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.lbLogin)).setText(Wire.getInstance().getUserName());

        newPasswordLayout = (TextInputLayout) findViewById(R.id.teNewPasswordLayout);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.teConfirmPasswordLayout);
        curPasswordInput = (TextInputEditText) findViewById(R.id.teCurPassword);
        newPasswordInput = (TextInputEditText) findViewById(R.id.teNewPassword);
        confirmPasswordInput = (TextInputEditText) findViewById(R.id.teConfirmPassword);
        saveButton = (Button) findViewById(R.id.btnSavePassword);

        // One watcher serves all three fields, so editing any of them re-evaluates the whole form.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                validateInputs();
            }
        };
        curPasswordInput.addTextChangedListener(textWatcher);
        newPasswordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });
    }

    private void validateInputs () {
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // An empty new password is never valid but shows no error. Otherwise its length must be 4
        // to 32, so "abc" gets the minimum-length error, 33 characters get the maximum-length
        // error, and "abcd" passes.
        boolean valid = newPassword.length() >= 1;

        // local validation
        if (newPassword.length() > 0 && newPassword.length() < 4) {
            newPasswordLayout.setError(getString(R.string.abc_error_min_length, 4));
            valid = false;
        } else if (newPassword.length() > 0 && newPassword.length() > 32) {
            newPasswordLayout.setError(getString(R.string.abc_error_max_length, 32));
            valid = false;
        } else {
            newPasswordLayout.setError(null);
            // Turning error display off after clearing the error also removes the space reserved
            // for the error text.
            newPasswordLayout.setErrorEnabled(false);
        }

        // A mismatch is flagged only once the new password is non-empty; the current password
        // field does not affect validity at all.
        if (!newPassword.equals(confirmPassword) && newPassword.length() != 0) {
            confirmPasswordLayout.setError(getString(R.string.abc_error_check_input));
            valid = false;
        } else {
            confirmPasswordLayout.setError(null);
            confirmPasswordLayout.setErrorEnabled(false);
        }

        setSaveEnabled(valid);
    }

    private void submitPasswordChange () {
        // The dialog stays open until a result broadcast or onPause dismisses it.
        progressDialog = OblerexHelper.createProgressDialog(this, this.getString(R.string.abc_saving), null, false, false);
        progressDialog.show();

        String curPassword = curPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();

        // No result is returned here; it comes back later as PASSWORD_CHANGED or
        // PASSWORD_CHANGE_FAILED.
        Core.getInstance().changePassword(curPassword, newPassword);
    }

    private void setSaveEnabled (boolean enabled) {
        saveButton.setEnabled(enabled);

        // Half opacity marks the disabled state visually.
        Utils.setViewAlpha(saveButton, enabled ? 1f : 0.5f);
    }

    private void dismissProgress () {
        // Exceptions from dismiss are swallowed and the field is cleared. A second call, as
        // happens when the success path is followed by onPause, then does nothing.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-validating on resume brings the save button in line with any text restored in the
        // fields.
        validateInputs();

        receiver = new PasswordReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.PASSWORD_CHANGED");
        filter.addAction("Oblerex.Core.PASSWORD_CHANGE_FAILED");
        MyApp.registerLocal(receiver, filter);
    }

    @Override
    protected void onPause() {
        // A result broadcast sent while paused is not received, so the progress dialog is closed
        // here rather than left open with nothing to dismiss it.
        MyApp.unregisterLocal(receiver);
        dismissProgress();
        super.onPause();
    }

    private class PasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "Oblerex.Core.PASSWORD_CHANGED":
                    // The new password is read from the broadcast extra, not from the input field.
                    AppPrefs.getInstance().setPassword(intent.getStringExtra("newPassword"));

                    dismissProgress();
                    Toast.makeText(ChangePasswordActivity.this, R.string.abc_password_was_successfully_changed, Toast.LENGTH_SHORT).show();
                    // The activity closes only on success; after a failure the user stays on the
                    // form with their input kept.
                    finish();
                    break;
                case "Oblerex.Core.PASSWORD_CHANGE_FAILED":
                    dismissProgress();
                    // A missing error extra reads as 0; every code other than 9002 is turned into
                    // text by errorMessage.
                    int errorCode = intent.getIntExtra("error", 0);
                    String errText;
                    // 9002: wrong current password
                    if (9002 == errorCode) {
                        errText = getString(R.string.abc_wrong_current_password);
                    } else {
                        errText = errorMessage(errorCode);
                    }
                    Toast.makeText(ChangePasswordActivity.this, errText, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
