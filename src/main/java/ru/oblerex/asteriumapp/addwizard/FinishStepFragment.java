package ru.oblerex.asteriumapp.addwizard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * Shows the final summary of the wizard: the chosen model's name, the IMEI and the model image,
 * all read from the hosting AddTrackerActivity whenever the page resumes.
 */
public class FinishStepFragment extends Fragment {

    public static FinishStepFragment newInstance() {
        FinishStepFragment fragment = new FinishStepFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FinishStepFragment() {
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
        View view = inflater.inflate(R.layout.fragment_addwizard_finish_step, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, which is safe because the view already exists once the
        // fragment reaches onResume.
        updateSummary();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updateSummary() {

        // Assumes the host is AddTrackerActivity; any other host makes the cast throw.
        AddTrackerActivity a = (AddTrackerActivity) getActivity();
        DeviceModel device = a.model;
        // The model and its image are optional and leave the layout's default content in place
        // when null; the IMEI text is always overwritten.
        if (null != device) {
            TextView model = (TextView) getView().findViewById(R.id.lbModel);
            model.setText(device.modelName);
        }
        TextView imei = (TextView) getView().findViewById(R.id.lbImei);
        imei.setText(a.imei);

        Bitmap img = AddTrackerActivity.modelImage;
        if (null != img) {
            ImageView imgView = (ImageView) getView().findViewById(R.id.imgModel);
            imgView.setImageBitmap(img);
        }
    }
}
