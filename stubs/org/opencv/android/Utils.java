/*
 * Stand-in for the OpenCV Android glue (org.opencv.android), which cannot load off a phone. It
 * loads the natives of bytedeco's OpenCV build; the image work itself is the real OpenCV.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    private Utils() {
    }

    /**
     * Copies an ARGB_8888 bitmap into mat as a CV_8UC4 RGBA image of the same size.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colours, while the real bitmapToMat copies premultiplied
        // bytes unless asked to unpremultiply.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            rgba[i * 4] = (byte) (color >> 16);
            rgba[i * 4 + 1] = (byte) (color >> 8);
            rgba[i * 4 + 2] = (byte) color;
            rgba[i * 4 + 3] = (byte) (color >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Copies a CV_8UC4 RGBA mat into an ARGB_8888 bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        // Only CV_8UC4 is taken here; the real matToBitmap also converts CV_8UC1 and CV_8UC3 mats.
        if (mat.type() != CvType.CV_8UC4 || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Needs a CV_8UC4 mat of the bitmap's size");
        }
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
