/*
 * Shows the chosen model, IMEI, model image and SMS text, and offers two buttons that pass an SMS
 * text to the dialog helper's sendSms with an empty recipient and a copied-to-clipboard message.
 * The fields are refilled from the activity whenever the step resumes or becomes visible, so they
 * show the activity's current model and IMEI. The first button asks for confirmation before
 * passing the main text, while the second passes the alternative text at once.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class SettingsStepFragment extends Fragment {

    public SettingsStepFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingsStepFragment.
     */
    public static SettingsStepFragment newInstance() {
        SettingsStepFragment fragment = new SettingsStepFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_addwizard_settings_step, container, false);

        v.findViewById(R.id.btnSendSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialogWithNegative(getContext(), getString(R.string.abc_dialog_title_confirmation),
                        getString(R.string.abc_device_sms_hint), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads and trims the label only when the dialog is confirmed.
                        // refreshFields fills this label with the model's SMS content.
                        String text = ((TextView) getView().findViewById(R.id.lbSmsContent)).getText().toString().trim();
                        sendSmsText(text);
                    }
                });
            }
        });

        v.findViewById(R.id.btnSendSmsAlt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent without a confirmation dialog, unlike the main text.
                String text = ((TextView) getView().findViewById(R.id.lbSmsContentAlt)).getText().toString().trim();
                sendSmsText(text);
            }
        });
        return v;
    }

    /**
     * Отправляет SMS.
     *
     * @param text текст SMS.
     */
    private void sendSmsText(String text) {
        // Callers trim, so whitespace-only text arrives empty and nothing is sent.
        if (text.length() >= 1) {
            Utils.sendSms(getActivity(), "", text, getString(R.string.abc_sms_copied_to_clipboard));
        }
    }

    /**
     * Обновляет значения на панелях.
     */
    private void refreshFields() {
        // Reads model and IMEI from the activity each time. No-op when detached or without a view;
        // a null model leaves the model and SMS labels unchanged.
        AddTrackerActivity a = (AddTrackerActivity) getActivity();
        if (a != null && getView() != null) {
            DeviceModel model = a.model;
            if (model != null) {
                ((TextView) getView().findViewById(R.id.lbModel)).setText(model.modelName);
            }
            ((TextView) getView().findViewById(R.id.lbImei)).setText(a.imei);
            if (model != null) {
                ((TextView) getView().findViewById(R.id.lbSmsContent)).setText(model.smsContent);
            }

            // The image is a static field on the activity, and null keeps the image already shown.
            Bitmap bitmap = AddTrackerActivity.modelImage;
            if (bitmap != null) {
                ((android.widget.ImageView) getView().findViewById(R.id.imgModel)).setImageBitmap(bitmap);
            }

        }
    }

    @Override
    public void onResume() {
        // Fields are refreshed before super.onResume. The view already exists at this point in the
        // lifecycle.
        refreshFields();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This hint can arrive before the view exists. refreshFields then does nothing, and
        // onResume fills the fields later.
        if (isVisibleToUser) {
            refreshFields();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
