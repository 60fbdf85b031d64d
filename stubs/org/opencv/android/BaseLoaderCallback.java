/*
 * Stand-in for the OpenCV Android glue (org.opencv.android), which cannot load off a phone. It
 * loads the natives of bytedeco's OpenCV build; the image work itself is the real OpenCV.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        // Only logs a failure here; the real callback shows an error dialog.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
        }
    }
}
