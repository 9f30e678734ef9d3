/*
 * Drives a five-step wizard for adding a tracker. A ViewPager holds the initial, IMEI, settings,
 * scan and finish fragments, and currentStep controls both the shown page and the step indicator
 * drawn by updateSteps. The fragments read and write the public model and imei fields and the
 * static modelImage. Model choice goes through WizardObjectListActivity for a result, and a QR
 * scan through BarCodeActivity fills imei and then asks for the model. Step, model and imei
 * survive recreation through saved state, and onFinish returns objectId to the caller as "oid".
 */
package ru.oblerex.asteriumapp.addwizard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.barcode.BarCodeActivity;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.BooleanCallback;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class AddTrackerActivity extends BaseActivity {

    /**
     * The two request codes must differ so onActivityResult can tell a model pick from a scan.
     */
    private final int selectModelRequest = 1234;
    private final int scanRequest = 1235;
    /**
     * Stays 0 unless setObjectId is called; onFinish returns whatever value it holds then.
     */
    private long objectId = 0;

    public void setObjectId(long value) {
        objectId = value;
    }

    private ViewPager viewPager;

    /**
     * Groups the three views of one indicator step: its circle, its label and the bar leading into
     * it from the previous step. The first step has no incoming bar, so barImage may be null.
     */
    public static class StepViews {

        private final ImageView circleImage;
        private final TextView labelView;
        private final ImageView barImage;

        public StepViews(ImageView circle, TextView label, ImageView bar) {
            this.circleImage = circle;
            this.labelView = label;
            this.barImage = bar;
        }
    }

    /**
     * Index i matches pager page i, from 0 for the initial step to 4 for the finish step.
     */
    private final StepViews[] steps = new StepViews[5];
    private int currentStep = 0;
    /**
     * Must equal steps.length - 1 and the index of the last page.
     */
    private final int lastStep = 4;

    private boolean pending = false;

    /**
     * Static and not written to onSaveInstanceState, unlike model and imei; the fragments read it
     * directly from the class.
     */
    public static Bitmap modelImage;
    public DeviceModel model = null;
    public String imei = "";

    /**
     * Passed to the first fragment so it opens the model list at once; startedFromList keeps the
     * original value so that backing out of or cancelling the list ends the wizard instead of
     * leaving it on a page.
     */
    private boolean showList = false;
    private boolean startedFromList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tracker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Intent data = getIntent();
        showList = data.getBooleanExtra("showList", false);
        startedFromList = showList;

        // Steps 1 to 4 get the bar that joins them to the step before.
        steps[0] = new StepViews((ImageView) findViewById(R.id.imgStep1), (TextView) findViewById(R.id.lbStep1), null);
        steps[1] = new StepViews((ImageView) findViewById(R.id.imgStep2), (TextView) findViewById(R.id.lbStep2), (ImageView) findViewById(R.id.imgStepBar1));
        steps[2] = new StepViews((ImageView) findViewById(R.id.imgStep3), (TextView) findViewById(R.id.lbStep3), (ImageView) findViewById(R.id.imgStepBar2));
        steps[3] = new StepViews((ImageView) findViewById(R.id.imgStep4), (TextView) findViewById(R.id.lbStep4), (ImageView) findViewById(R.id.imgStepBar3));
        steps[4] = new StepViews((ImageView) findViewById(R.id.imgStep5), (TextView) findViewById(R.id.lbStep5), (ImageView) findViewById(R.id.imgStepBar4));
        // Draws the indicator for step 0 before any page is shown.
        updateSteps();

        this.initViewPager();

    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupAdapter(viewPager);
    }

    public void setupAdapter(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(InitialStepFragment.newInstance(showList), null);
        adapter.addFragment(ImeiStepFragment.newInstance(), null);
        adapter.addFragment(SettingsStepFragment.newInstance(), null);
        adapter.addFragment(ScanStepFragment.newInstance(), null);
        adapter.addFragment(FinishStepFragment.newInstance(), null);
        viewPager.setAdapter(adapter);
    }

    /**
     * Everything before currentStep is done, everything after it is inactive, and currentStep is
     * drawn last. For example, currentStep = 2 marks steps 0 and 1 done, steps 3 and 4 inactive
     * and step 2 current.
     */
    public void updateSteps() {
        for (int i = 0; i < currentStep; i++) {
            markStepDone(steps[i]);
        }
        for (int i = currentStep + 1; i <= lastStep; i++) {
            markStepInactive(steps[i]);
        }
        markStepCurrent(steps[currentStep]);
    }

    /**
     * Current and done steps both switch the incoming bar on; only the circle image and label
     * colour differ between them.
     */
    private void markStepCurrent(StepViews step) {
        step.circleImage.setImageResource(R.drawable.wizard_step_circle_cur);
        step.labelView.setTextColor(getResources().getColor(R.color.abc_wizard_step_font_color_cur));
        if (step.barImage != null) {
            step.barImage.setImageResource(R.drawable.wizard_step_bar_on);
        }
    }

    private void markStepInactive(StepViews step) {
        step.circleImage.setImageResource(R.drawable.wizard_step_circle_off);
        step.labelView.setTextColor(getResources().getColor(R.color.abc_wizard_step_font_color_off));
        if (step.barImage != null) {
            step.barImage.setImageResource(R.drawable.wizard_step_bar_off);
        }
    }

    private void markStepDone(StepViews step) {
        step.circleImage.setImageResource(R.drawable.wizard_step_circle_on);
        step.labelView.setTextColor(getResources().getColor(R.color.abc_wizard_step_font_color_on));
        if (step.barImage != null) {
            step.barImage.setImageResource(R.drawable.wizard_step_bar_on);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the indicator each time, which also picks up a currentStep set in
        // onRestoreInstanceState, since that call runs before onResume.
        updateSteps();
    }

    @Override
    public void onBackPressed() {
        // Back on the first or last page closes the wizard with no result instead of paging.
        if (currentStep == 0 || lastStep == currentStep) {
            finish();
        } else if (1 == currentStep && startedFromList) {
            finish();
        } else {
            currentStep--;
            viewPager.setCurrentItem(currentStep, true);
            updateSteps();
        }
    }

    /**
     * Advances at most to lastStep. It hides the soft keyboard even when it cannot advance, so the
     * IMEI field's keyboard does not stay over the next page. The view argument is not read, so it
     * may be called with null.
     */
    public void onNextStep(View view) {
        if (currentStep < lastStep) {
            currentStep++;
            viewPager.setCurrentItem(currentStep, true);
            updateSteps();
        }
        View focusView = getCurrentFocus();
        if (null != focusView) {
            InputMethodManager inm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    public void onPrevStep(View view) {
        if (currentStep > 0) {
            currentStep--;
            viewPager.setCurrentItem(currentStep, true);
            updateSteps();
        }
    }

    /**
     * Jumps to page 1 from any step; the indicator is redrawn from the new index.
     */
    public void gotoImeiStep(View view) {
        currentStep = 1;
        viewPager.setCurrentItem(currentStep, true);
        updateSteps();
    }

    /**
     * The caller gets RESULT_OK with the current objectId under "oid".
     */
    public void onFinish(View view) {
        Intent data = new Intent();
        data.putExtra("oid", objectId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys must match those written in onSaveInstanceState.
        currentStep = savedInstanceState.getInt("step");
        model = (DeviceModel) savedInstanceState.getSerializable("model");
        imei = savedInstanceState.getString("imei");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("step", currentStep);
        outState.putString("imei", imei);
        outState.putSerializable("model", model);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (selectModelRequest == requestCode) {
            if (RESULT_OK == resultCode) {
                // The model comes from the result Intent, but the image is read from the list
                // activity's static field. The wizard then advances one page from whatever
                // currentStep is.
                model = (DeviceModel) data.getSerializableExtra("model");
                modelImage = WizardObjectListActivity.selectedImage;
                onNextStep(null);
            } else if (0 == currentStep && startedFromList) {
                finish();
                return;
            }
        } else if (scanRequest == requestCode && RESULT_OK == resultCode) {
            // The scanned code is the tracker's IMEI; the model is then picked from the list,
            // which leads on to the IMEI step with the code filled in.
            imei = data.getStringExtra("code");
            selectModel(null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void selectModel(View view) {
        // Started with selectModelRequest so the pick comes back to this activity's
        // onActivityResult.
        OblerexHelper.openWizardObjects(this, selectModelRequest);
    }

    /**
     * Without a camera, shows a toast and stops. Without the permission, asks for it, first
     * through a confirmation dialog when Android wants a rationale shown. Only when the permission
     * is already granted does it start BarCodeActivity.
     */
    public void scanOblerexQR(View view) {
        if (!Utils.hasCamera(this)) {
            Toast.makeText(this, R.string.abc_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (PackageManager.PERMISSION_GRANTED != permCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                OblerexHelper.showConfirmDialog(this, getString(R.string.abc_perm_camera_for_barcode), new BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // Declining the dialog requests nothing, so no scan starts.
                        if (result) {
                            ActivityCompat.requestPermissions(AddTrackerActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    107);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        107);
            }
        } else {
            Intent data = new Intent(this, BarCodeActivity.class);
            startActivityForResult(data, scanRequest);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 107 must match the code used in scanOblerexQR. On a grant the scan restarts and now
            // passes the permission check.
            case 107: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanOblerexQR(null);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
