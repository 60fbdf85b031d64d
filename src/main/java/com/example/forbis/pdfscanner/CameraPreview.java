/*
 * Opens the back camera as soon as the view is built, turns its image upright for the current
 * display and applies the stored flash mode, then shows the preview once the surface exists. Every
 * method shares the camera field, so releaseCamera must come last: it nulls the field, after which
 * surfaceChanged returns early while the other methods still need an open camera. Flash stepping
 * and picture size changes go straight to the open camera's parameters.
 */
package com.example.forbis.pdfscanner;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.example.forbis.pdfscanner.helpers.PreferenceStore;

import java.io.IOException;
import java.util.List;

/**
 * Shows the back camera's preview. The flash starts in the mode stored under "current_flash" and
 * the shutter sound follows "camera_sound_on".
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Flash modes in the order nextFlashMode steps through them. They are stored by ordinal, so
     * AUTO, the first, is the default.
     */
    public enum FlashMode {
        AUTO(Camera.Parameters.FLASH_MODE_AUTO),
        ON(Camera.Parameters.FLASH_MODE_ON),
        OFF(Camera.Parameters.FLASH_MODE_OFF),
        TORCH(Camera.Parameters.FLASH_MODE_TORCH);

        /**
         * The Camera.Parameters string that the camera is given for this mode.
         */
        private final String parameter;

        FlashMode(String parameter) {
            this.parameter = parameter;
        }
    }

    public Camera camera;
    /**
     * Display orientation in degrees that turns the camera image upright on this display.
     */
    public int rotation;
    private FlashMode flashMode;

    public CameraPreview(Context context) {
        super(context);
        // Falls back to camera 0 when no camera reports facing back.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        camera = Camera.open(cameraId);

        // getRotation returns a quarter-turn count from 0 to 3, so this is 0, 90, 180 or 270.
        int displayDegrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        // Example: a sensor mounted at 90 with the display at rotation 0 gives 90. Turned to
        // rotation 1 (90 degrees) it gives (90 - 90 + 360) % 360 = 0. Adding 360 keeps the value
        // non-negative before the modulo.
        rotation = (info.orientation - displayDegrees + 360) % 360;
        camera.setDisplayOrientation(rotation);

        flashMode = PreferenceStore.getInstance().getEnum("current_flash");
        // Needs the camera opened above, since it reads and writes its parameters.
        applyFlashMode();
        // Preview starts in surfaceCreated, not here, because the surface does not exist yet.
        getHolder().addCallback(this);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void setPictureSize(Camera.Size size) {
        // Changes only the picture size and writes the full parameter set back.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    public void takePicture(Camera.PictureCallback callback) {
        // Defaults to sound on when the preference was never set.
        boolean soundOn = PreferenceStore.getInstance().getBoolean("camera_sound_on", true);
        camera.enableShutterSound(soundOn);
        // A shutter callback is what makes the camera play its sound.
        Camera.ShutterCallback shutter = soundOn ? () -> { } : null;
        camera.takePicture(shutter, null, callback);
    }

    public void releaseCamera() {
        // Setting the field to null makes a second call do nothing and makes surfaceChanged skip
        // the restart.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Steps to the next flash mode, after TORCH back to AUTO, and applies it.
     */
    public FlashMode nextFlashMode() {
        FlashMode[] modes = FlashMode.values();
        // With four modes, TORCH at ordinal 3 gives (3 + 1) % 4 = 0, which is AUTO.
        flashMode = modes[(flashMode.ordinal() + 1) % modes.length];
        applyFlashMode();
        return flashMode;
    }

    private void applyFlashMode() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // A camera without a flash lists no modes.
        if (supported != null && supported.contains(flashMode.parameter)) {
            parameters.setFlashMode(flashMode.parameter);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The holder is attached before startPreview, which needs a surface to draw on.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CameraPreview", "Preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        // The preview is stopped before surfaceCreated attaches the holder again and restarts it
        // after a size or format change.
        camera.stopPreview();
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
