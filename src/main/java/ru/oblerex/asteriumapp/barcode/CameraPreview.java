/*
 * SurfaceView that displays the camera preview and starts the scanning pipeline once its surface
 * has a size. The constructor caches the camera's supported preview sizes. onMeasure picks one of
 * them against the measured view size, swapped when the display is rotated 90 or 270 degrees.
 * surfaceChanged then applies that size, auto focus mode and a display orientation derived from
 * the camera mounting and screen rotation, attaches the preview callback and issues the first
 * autoFocus. The camera belongs to the caller: this view never releases it.
 */
package ru.oblerex.asteriumapp.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    /**
     * Read once at construction; when null, onMeasure leaves previewSize unset.
     */
    private List<Camera.Size> supportedSizes;
    /**
     * Chosen in onMeasure and applied in surfaceChanged.
     */
    private Camera.Size previewSize;

    private Camera camera;
    private final Camera.AutoFocusCallback autoFocusCallback;
    private final Camera.PreviewCallback previewCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);

        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        this.camera = camera;
        this.supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        // Push buffers are required for camera preview before API 11; later versions set the type
        // automatically.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts a first preview as soon as the surface exists; surfaceChanged restarts it with
        // the chosen size, orientation and callbacks.
        try {
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (IOException e) {
            Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceHolder.getSurface() == null) {
            return;
        }

        try {
            // The preview must be stopped before parameters such as preview size change; an error
            // when no preview is running is ignored.
            camera.stopPreview();
        } catch (Exception ignored) {
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Mounting orientation and facing are taken from camera id 0.
        Camera.getCameraInfo(0, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        // Back camera mounted at 90 with display rotation 0: (90 - 0 + 360) % 360 = 90. Front
        // camera at 270 with rotation 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degree + 360) % 360;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            camera.setParameters(parameters);

            camera.setDisplayOrientation(result);
            camera.setPreviewDisplay(surfaceHolder);
            // Frames reach the activity only after size and orientation are applied, because the
            // callback is attached here.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Its completion calls the activity's onAutoFocus, which starts the repeating focus
            // loop.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * Two passes. The first keeps sizes whose width/height ratio lies within 0.1 of height/width
     * of the requested box and takes the one whose height is nearest the requested height. If none
     * qualifies, the second takes the nearest height among all sizes. Ties keep the earlier size
     * because the comparison is strict. Example: box 1080x1920 gives a target of about 1.78, so
     * 1920x1080 qualifies with a height gap of 840 while 640x480 (1.33) is skipped.
     */
    private Camera.Size findBestSize(List<Camera.Size> sizes, int width, int height) {
        double targetRatio = (double) height / width;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);

        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int optimalWidth = width;
        int optimalHeight = height;
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                optimalWidth = height;
                optimalHeight = width;
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
        }

        if (supportedSizes != null) {
            previewSize = findBestSize(supportedSizes, optimalWidth, optimalHeight);
        }
    }
}
