/*
 * Stand-in for the OpenCV Android glue (org.opencv.android), which cannot load off a phone. It
 * loads the natives of bytedeco's OpenCV build; the image work itself is the real OpenCV.
 */
package org.opencv.android;

/**
 * The real interface also has onPackageInstall and other status codes.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
