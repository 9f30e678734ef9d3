/*
 * Scans a barcode from the camera preview and returns its text to the caller. onResume opens the
 * default camera and hands it to a CameraPreview, which starts the preview and registers this
 * activity as both the preview and the autofocus callback. Each preview frame goes to a ZXing
 * reader, and the first successful decode sets RESULT_OK with the text under the "code" extra and
 * finishes. Autofocus runs as a loop: each focus completion reposts a runnable 1.5 s later that
 * reapplies focus settings and calls autoFocus again. The active flag is set in onResume and
 * cleared in releaseCamera during onPause, and it gates both that loop and decoding.
 */
package ru.oblerex.asteriumapp.barcode;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.fresh.R;

public class BarCodeActivity
        extends BaseActivity
        implements Camera.AutoFocusCallback, Camera.PreviewCallback {
    private Reader reader;
    private Camera camera;
    /**
     * When true (boolean intent extra "stub"), frames are still delivered but never decoded, so
     * the activity never returns a code by itself.
     */
    private boolean stub;
    private CameraPreview preview;
    /**
     * Cleared only by releaseCamera and set again in onResume after a camera opens; a focus
     * runnable already queued on the handler checks it before touching the camera.
     */
    private boolean active = true;
    private Handler handler;
    /**
     * Re-reads the parameters on each pass and reapplies the focus area (API 14+) and auto focus
     * mode before asking for focus. A failure in the parameter step is swallowed, so autoFocus is
     * still requested and the loop keeps going.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (active) {
                if (Build.VERSION.SDK_INT >= 14) {
                    setFocusArea(camera);
                }

                try {
                    Camera.Parameters parameters = camera.getParameters();
                    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(parameters);
                    }
                } catch (Exception ex) {
                }

                camera.autoFocus(BarCodeActivity.this);
            }
        }
    };

    @TargetApi(14)
    private void setFocusArea(Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            boolean focusAreaSupported = parameters.getMaxNumFocusAreas() > 0;

            if (focusAreaSupported) {
                Rect focusRect = fixedFocusRect(parameters.getPreviewSize());
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(focusRect, 1));
                parameters.setFocusAreas(focusAreas);
                camera.setParameters(parameters);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives the middle half of the preview in pixels along each axis; for 640x480 that is
     * (160,120)-(480,360).
     */
    private Rect centerRect(Camera.Size previewSize) {
        return new Rect(previewSize.width / 4 * 1,
                previewSize.height / 4 * 1,
                previewSize.width / 4 * 3,
                previewSize.height / 4 * 3);
    }

    // The focus area does not depend on the preview size
    private Rect fixedFocusRect(Camera.Size previewSize) {
        return new Rect(-500, -500, 500, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);

        if (Build.VERSION.SDK_INT >= 18)
            disableRotationAnimation();

        handler = new Handler();

        reader = new MultiFormatReader();
        // The extra is read with a default of false, so decoding is on whenever the extra is
        // absent.
        stub = getIntent().hasExtra("stub") && getIntent().getBooleanExtra("stub", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera is opened on every resume and released on every pause, so it is held only
        // while the activity is in the foreground. If it cannot be opened, the activity finishes
        // without calling setResult.
        camera = openCamera();
        if (camera == null) {
            finish();
        } else {
            // A new preview view is built for each opened camera; it starts the preview, attaches
            // the frame callback and runs the first autofocus once its surface is sized.
            preview = new CameraPreview(this, camera, this, this);
            ((FrameLayout) findViewById(R.id.cameraPreview)).addView(preview);

            active = true;
        }
    }

    private Camera openCamera() {
        try {
            // Camera.open() with no argument opens the first back-facing camera; any exception,
            // for example the camera being busy, becomes null here.
            return Camera.open();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so another app or a later resume can open
        // it.
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        // The active guard makes a second call do nothing.
        if (active) {
            active = false;

            if (camera != null) {
                // The preview callback is cleared before stopping so no frame reaches
                // onPreviewFrame after release. The preview view is removed so the next onResume
                // adds a fresh one to an empty container.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                FrameLayout container = (FrameLayout) findViewById(R.id.cameraPreview);
                container.removeView(preview);
                container.removeAllViews();
                camera.release();
                camera = null;
            }
        }
    }

    @TargetApi(18)
    private void disableRotationAnimation() {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        window.setAttributes(winParams);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each frame is decoded whole: PlanarYUVLuminanceSource reads only the luminance plane at
        // the start of the buffer, cropped from 0,0 to the full preview size, without horizontal
        // mirroring.
        if (active && !stub) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            centerRect(size);

            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);

            BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));

            try {
                // decode throws when no code is found in the frame; that exception is ignored and
                // the next frame is tried.
                Result rawResult = reader.decode(bitmap);
                Intent intent = new Intent();
                intent.putExtra("code", rawResult.getText());
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        handler.postDelayed(autoFocusRunnable, 1500);
    }
}
