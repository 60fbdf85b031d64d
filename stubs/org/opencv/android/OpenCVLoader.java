/*
 * Stand-in for the OpenCV Android glue (org.opencv.android), which cannot load off a phone. It
 * loads the natives of bytedeco's OpenCV build; the image work itself is the real OpenCV.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    private OpenCVLoader() {
    }

    /**
     * Loads OpenCV's natives for this machine.
     *
     * @return true once they are loaded
     */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "Loading OpenCV failed: " + e);
            return false;
        }
    }

    /**
     * With no manager app to install from, this loads the same natives and reports the result.
     */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        // Ignores version and context and calls back synchronously; the real one calls back after
        // connecting to OpenCV Manager.
        callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return true;
    }
}
