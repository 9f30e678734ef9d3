package ru.oblerex.asteriumapp.addwizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.barcode.BarCodeActivity;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * IMEI page of the wizard, where the user types or scans the tracker's IMEI. Next checks the
 * trimmed text, stores it in the activity's imei and advances the wizard. Scanning repeats the
 * activity's camera and permission flow, but both the permission request and BarCodeActivity are
 * started from this fragment, so their results return to this fragment's callbacks. updateViews
 * refills the model name, IMEI and image from the activity when the page resumes or becomes the
 * visible page.
 */
public class ImeiStepFragment extends Fragment {

    /**
     * Request code for scans started by this fragment; onActivityResult ignores any other code.
     */
    private final int barcodeRequest = 1236;

    public static ImeiStepFragment newInstance() {
        ImeiStepFragment fragment = new ImeiStepFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ImeiStepFragment() {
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
        View view = inflater.inflate(R.layout.fragment_addwizard_imei_step, container, false);
        View btn = view.findViewById(R.id.btnNext);
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is read at click time through getView, not captured when the
                        // view is inflated.
                        String txt = ((EditText) getView().findViewById(R.id.teImei))
                                .getText().toString().trim();
                        // Fewer than two characters after trimming shows an alert and keeps the
                        // page; for example, "  7 " trims to "7", length 1, and is rejected.
                        if (txt.length() < 2) {
                            Utils.showAlert(getActivity(), getContext().getString(R.string.abc_input),
                                    getContext().getString(R.string.abc_choose_device_imei));
                        } else {
                            AddTrackerActivity a = (AddTrackerActivity) getActivity();
                            // The IMEI is stored before advancing so that later pages, such as the
                            // finish summary, can read it.
                            a.imei = txt;
                            a.onNextStep(v);
                        }
                    }
                });

        btn = view.findViewById(R.id.btnScanImei);
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scanBarcode();
                    }
                });


        return view;
    }

    /**
     * Calls the fragment's own requestPermissions, so the answer arrives in this fragment's
     * onRequestPermissionsResult with code 108 instead of in the activity's handler.
     */
    private void scanBarcode() {
        if (!Utils.hasCamera(getContext())) {
            Toast.makeText(getContext(), R.string.abc_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        int permCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (PackageManager.PERMISSION_GRANTED != permCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                OblerexHelper.showConfirmDialog(getActivity(), getString(R.string.abc_perm_camera_for_barcode), new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    108);
                        }
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        108);
            }
        } else {
            Intent data = new Intent(getContext(), BarCodeActivity.class);
            // Started through the fragment, so the result is delivered to this fragment's
            // onActivityResult with barcodeRequest.
            startActivityForResult(data, barcodeRequest);
        }
    }

    @Override
    public void onResume() {
        updateViews();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * ViewPager keeps neighbouring pages resumed, so onResume alone would not refresh this page
     * when it is swiped into view, for example after a model has just been picked.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            updateViews();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void updateViews() {
        View view = getView();
        // The view is null when the hint arrives before onCreateView; in that case nothing is
        // filled.
        if (null != view) {
            AddTrackerActivity a = (AddTrackerActivity) getActivity();
            DeviceModel device = a.model;
            if (null != device) {
                TextView model = (TextView) getView().findViewById(R.id.lbModel);
                model.setText(device.modelName);
            }
            EditText imei = (EditText) getView().findViewById(R.id.teImei);
            // The activity's imei is the source of truth and replaces whatever the field currently
            // shows.
            imei.setText(a.imei);

            Bitmap img = AddTrackerActivity.modelImage;
            if (null != img) {
                ImageView imgView = (ImageView) getView().findViewById(R.id.imgModel);
                imgView.setImageBitmap(img);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (barcodeRequest == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                String code = data.getStringExtra("code");
                EditText imei = (EditText) getView().findViewById(R.id.teImei);
                // Written to both the field and the activity, because the next updateViews reloads
                // the field from the activity.
                imei.setText(code);
                ((AddTrackerActivity) getActivity()).imei = code;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Must match the code used in scanBarcode; on a grant the scan restarts and now passes
            // the permission check.
            case 108: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanBarcode();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
