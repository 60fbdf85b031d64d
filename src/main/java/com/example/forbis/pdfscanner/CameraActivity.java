/*
 * Runs the document camera screen: a CameraPreview inside a frame, plus buttons for capture, flash
 * mode, shutter sound, orientation and picture resolution, whose settings persist in
 * PreferenceStore. The usable resolutions are chosen once from the camera's picture sizes and kept
 * in a static list shared with later instances, and the stored resolution index points into that
 * list. A capture hands the raw bytes, a rotated screen-sized preview bitmap, its aspect ratio and
 * a rotation to static fields of EditPreviewActivity, then opens that screen and finishes. onPause
 * releases the camera and drops the preview, and onResume rebuilds it.
 */
package com.example.forbis.pdfscanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraActivity extends AppCompatActivity {

    /**
     * Static, so the filtered list survives between instances; onCreate fills it only when it is
     * empty, and every resolution index refers to it.
     */
    public static List<Camera.Size> supportedSizes = new ArrayList<>();
    /**
     * Margin in pixels trimmed from the preview bitmap: twice from its width, once from its
     * height.
     */
    public static int previewMargin = AppUtils.dpToPx(11);
    /**
     * Current orientation choice, loaded from the "camera_orientation" preference in onCreate and
     * read when a capture sets EditPreviewActivity.rotation.
     */
    public static boolean portraitMode;
    /**
     * Set to the wall-clock time of each capture that returns data.
     */
    public static long lastCaptureTime = 0;

    private Camera.Parameters cameraParameters;

    private ImageButton captureButton;
    FrameLayout previewContainer;
    private CameraPreview cameraPreview;

    private PreferenceStore preferences;
    /**
     * Position in supportedSizes of the chosen picture size, persisted as "camera_resolution".
     */
    private int resolutionIndex;
    private CharSequence[] resolutionNames;

    private boolean hasCameraFeature(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    private List<Camera.Size> selectSupportedSizes(List<Camera.Size> supportedSizes) {
        // Sorts the passed list in place by pixel area, largest first, so the loop below meets
        // larger sizes before smaller ones.
        Collections.sort(supportedSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                int lhsSize = lhs.width * lhs.height;
                int rhsSize = rhs.width * rhs.height;
                if (lhsSize > rhsSize) {
                    return -1;
                } else if (lhsSize < rhsSize) {
                    return 1;
                }
                return 0;
            }
        });
        List<Float> chosenResolutions = new ArrayList<>();

        // Keep one size per megapixel value above 1000K, then the largest size at or below it
        for (int i = 0; i < supportedSizes.size(); i ++) {
            Camera.Size resolution = supportedSizes.get(i);
            // Sizes wider than 3:2 are skipped, such as 16:9 at about 1.78.
            if (((double)resolution.width/resolution.height) > 1.5) continue;
            // width*height/1024 is integer division done before the float conversion; 4000x3000
            // gives 11718.
            float kiloPixels = resolution.width*resolution.height/1024;
            if (kiloPixels > 1000) {
                // Rounds to whole megapixels, so 11718 becomes 12. Because the list runs from
                // largest down, the first size for each megapixel value is the one kept.
                float megaPixel = Math.round(kiloPixels/1000);
                if (!chosenResolutions.contains(megaPixel)) {
                    chosenResolutions.add(megaPixel);
                    CameraActivity.supportedSizes.add(resolution);
                }
                continue;
            }
            // The first size of 1000K or less is kept as the smallest choice and ends the loop, so
            // at most one such size is added.
            CameraActivity.supportedSizes.add(resolution);
            break;
        }
        // Returns the static list itself, with the new sizes appended.
        return CameraActivity.supportedSizes;
    }

    private void updateFlashIcon(ImageButton flashButton, CameraPreview.FlashMode flashMode) {
        final int res;
        switch (flashMode) {
            case ON: res = R.drawable.ic_flash_on; break;
            case OFF: res = R.drawable.ic_flash_off; break;
            case TORCH: res = R.drawable.ic_light_mode; break;
            default: res = R.drawable.ic_flash_auto; break;
        }
        flashButton.setImageResource(res);
    }

    private void updateSoundIcon(ImageButton soundButton, boolean soundOn) {
        final int res = soundOn ? R.drawable.ic_notifications : R.drawable.ic_notifications_off;
        soundButton.setImageResource(res);
    }

    public CharSequence[] buildResolutionNames() {
        // Reloads the saved index so resolutionIndex matches the stored choice.
        resolutionIndex = preferences.getInt("camera_resolution");
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < supportedSizes.size(); i ++) {
            Camera.Size resolution = supportedSizes.get(i);
            // Integer division gives kilopixels. For example, 640x480 is 307200/1024 = 300, named
            // "300K (640x480)", while 4000x3000 gives 11718, which becomes "12M (4000x3000)".
            int megaPixel = Math.round((resolution.width * resolution.height / 1024));
            String name = "";
            if (megaPixel < 1000) {
                name = megaPixel + "K";
            } else {
                megaPixel = Math.round(megaPixel / 1000f);
                name = megaPixel  + "M";
            }
            name += " ("+resolution.width + "x" +resolution.height + ")";
            list.add(i, name);
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera cam) {
                // The picture size and orientation are read before releaseCamera, since the camera
                // is released right after.
                Camera.Size resolution = cameraPreview.camera.getParameters().getPictureSize();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                boolean isPortrait = cameraPreview.isPortrait();
                cameraPreview.releaseCamera();
                if(data != null){
                    CameraActivity.lastCaptureTime = System.currentTimeMillis();
                    // The full-size JPEG bytes go to the editor unchanged; the bitmap decoded
                    // below is only a reduced copy for display.
                    EditPreviewActivity.originalImageBytes = data;
                    Bitmap bitmap = null;
                    int windowHeight = dm.heightPixels;
                    // In portrait the picture width is compared with the screen height; in
                    // landscape the picture height is.
                    int maxSize = isPortrait ? resolution.width : resolution.height;
                    int scale = 0;
                    // Finds the smallest power-of-two reduction that fits the screen height. With
                    // 4000 against 1920, 4000>>1 is 2000 and 4000>>2 is 1000, so scale is 2 and
                    // inSampleSize is 4.
                    while ((maxSize >> scale) > windowHeight) {
                        scale ++;
                    }
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = 1 << scale;
                    opt.inPurgeable = true;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                    Matrix matrix = new Matrix();
                    // Applies the preview's rotation before the ratio is measured, so width and
                    // height are those of the rotated image.
                    matrix.postRotate(cameraPreview.rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    float previewWidth = dm.widthPixels;
                    float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
                    // The height keeps the rotated ratio at full screen width: a 1000x750 bitmap
                    // on a 1080-pixel screen gives 810. The scaled size then loses 2*previewMargin
                    // from the width and previewMargin from the height.
                    int previewHeight = Math.round(previewWidth/ratio);

                    EditPreviewActivity.previewBitmap = Bitmap.createScaledBitmap(bitmap, (int)previewWidth - previewMargin*2, previewHeight -previewMargin, true);

                    float aspectRatio;
                    // Divides the long side by the short side, so the stored aspectRatio is at
                    // least 1 in either orientation.
                    if (EditPreviewActivity.previewBitmap.getWidth() > EditPreviewActivity.previewBitmap.getHeight()) {
                        aspectRatio = (float)EditPreviewActivity.previewBitmap.getWidth()/EditPreviewActivity.previewBitmap.getHeight();
                    } else {
                        aspectRatio = (float)EditPreviewActivity.previewBitmap.getHeight()/EditPreviewActivity.previewBitmap.getWidth();
                    }
                    EditPreviewActivity.aspectRatio = aspectRatio;

                    // The editor is started and this screen finished only when data is not null.
                    Intent i = new Intent(getBaseContext(), EditPreviewActivity.class);
                    startActivity(i);
                    CameraActivity.this.finish();
                }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        preferences = PreferenceStore.getInstance();
        // The index defaults to 0, the largest kept size.
        resolutionIndex = preferences.getInt("camera_resolution", 0);
        // Without a camera feature, none of the buttons below get listeners.
        if (hasCameraFeature(this)) {
            try {
                cameraPreview = new CameraPreview(this);
                cameraParameters = cameraPreview.camera.getParameters();

                // Sizes are filtered only by the first instance; later instances reuse the static
                // list.
                if (supportedSizes.isEmpty()) {
                    supportedSizes = selectSupportedSizes(cameraParameters.getSupportedPictureSizes());
                }

                resolutionNames = buildResolutionNames();

                previewContainer = (FrameLayout) findViewById(R.id.camera_frame);
                previewContainer.addView(cameraPreview);

                // Applies the saved size choice. Any exception in this block, including a failed
                // camera open, is only logged, and the buttons are still wired afterwards.
                cameraPreview.setPictureSize(supportedSizes.get(resolutionIndex));
            } catch (Exception e) {
                Log.e("CameraActivity", e.getMessage());
            }

            captureButton = (ImageButton) findViewById(R.id.camera_btn);
            captureButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The button stays disabled while a capture runs; it is enabled again only
                        // if the call throws or in onResume.
                        captureButton.setClickable(false);
                        // The editor's rotation is the preview rotation less 90 in portrait mode
                        // or less 180 in landscape, so a preview rotation of 90 gives 0 or -90.
                        EditPreviewActivity.rotation = portraitMode ? cameraPreview.rotation - 90 : cameraPreview.rotation - 180;
                        cameraPreview.takePicture(pictureCallback);
                    } catch (Throwable ex) {
                        Log.e("CameraActivity", "" + ex.getMessage());
                        captureButton.setClickable(true);
                    }
                }
            });
            final ImageButton flashButton = (ImageButton)findViewById(R.id.flash_btn);
            // The flash mode is stored as its ordinal with putInt and read back with getEnum.
            CameraPreview.FlashMode flashMode = preferences.getEnum("current_flash");
            updateFlashIcon(flashButton, flashMode);
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nextFlashMode advances the preview's mode; the icon and the stored ordinal
                    // follow the returned value.
                    CameraPreview.FlashMode flashMode = cameraPreview.nextFlashMode();
                    updateFlashIcon(flashButton, flashMode);
                    preferences.putInt("current_flash", flashMode.ordinal());
                }
            });
            final ImageButton soundButton = (ImageButton)findViewById(R.id.sound_btn);
            boolean isSoundOn = preferences.getBoolean("camera_sound_on", true);
            updateSoundIcon(soundButton, isSoundOn);
            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored value on each click instead of keeping a field, so each
                    // click flips what is saved.
                    boolean isSoundOn = preferences.getBoolean("camera_sound_on", true);
                    updateSoundIcon(soundButton, !isSoundOn);
                    preferences.putBoolean("camera_sound_on", !isSoundOn);
                }
            });

            final ImageButton directionButton = (ImageButton)findViewById(R.id.direction_btn);
            portraitMode = preferences.getBoolean("camera_orientation", true);
            // The icon is set here only for landscape; portrait leaves the icon unchanged.
            if (!portraitMode) {
                directionButton.setImageResource(R.drawable.ic_landscape);
            }
            directionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon shows the mode being switched to, which portraitMode holds after
                    // the flip below.
                    if (portraitMode) {
                        directionButton.setImageResource(R.drawable.ic_landscape);
                    } else {
                        directionButton.setImageResource(R.drawable.ic_portrait);
                    }
                    portraitMode = !portraitMode;
                    preferences.putBoolean("camera_orientation", portraitMode);
                }
            });
            final ImageButton qualityButton = (ImageButton)findViewById(R.id.size_btn);
            qualityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder setResolutionDialog = new AlertDialog.Builder(CameraActivity.this);
                    setResolutionDialog.setTitle(R.string.menu_sizes_title);
                    // The current resolutionIndex is preselected. Choosing an entry stores it,
                    // applies that size to the preview, updates the index for the next opening and
                    // closes the dialog.
                    setResolutionDialog.setSingleChoiceItems(resolutionNames, resolutionIndex, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.putInt("camera_resolution", which);
                            cameraPreview.setPictureSize(supportedSizes.get(which));
                            resolutionIndex = which;
                            dialog.dismiss();
                        }
                    });
                    setResolutionDialog.create().show();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The preview is released and removed so onResume builds a fresh one. Any throwable is
            // ignored, for example when no preview exists.
            cameraPreview.releaseCamera();
            previewContainer.removeView(cameraPreview);
            cameraPreview = null;
            System.gc();
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Clears any preview bitmap left by an earlier capture.
            EditPreviewActivity.previewBitmap = null;

            // The preview is null only after onPause; on first start onCreate has already built
            // it.
            if (cameraPreview == null) {
                cameraPreview = new CameraPreview(this);
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_frame);
                frameLayout.addView(cameraPreview);
                cameraPreview.setPictureSize(supportedSizes.get(resolutionIndex));
            }
            // Re-enables capture after a picture was taken or an attempt failed.
            captureButton.setClickable(true);
        } catch (Throwable ex) {
            Log.e("CameraActivity", "" + ex.getMessage());
            // Any throwable while reopening the camera shows a toast and is logged instead of
            // propagating.
            Toast.makeText(this, "The camera could not be opened.", Toast.LENGTH_LONG).show();
        }
    }
}
