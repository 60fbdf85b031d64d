package imaging.geometry.util;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;

import java.util.List;

/**
 * Converts point lists into the matrices that OpenCV's geometry functions take.
 */
public final class PointConverter {

    private PointConverter() {
    }

    /**
     * The points in list order as a CV_32FC2 Mat, one row per point, as
     * Imgproc.getPerspectiveTransform takes them.
     */
    public static Mat toMat(List<Point> points) {
        MatOfPoint2f mat = new MatOfPoint2f();
        mat.fromList(points);
        return mat;
    }
}
