/*
 * Draws a page bitmap with a closed polygon of crop corners on top, and lets one or more fingers
 * drag those corners. bitmap, bitmapSize and points are static, so they are shared by every
 * instance and must be set by other code before drawing or touching. Drawing offsets everything by
 * canvasShift so corner circles at the bitmap edge are drawn whole. Touches are shifted back and
 * clamped into bitmap coordinates before the corner Points are changed in place. mCirclePointer
 * maps each pointer id to the corner it holds from down to up, and a completed drag updates static
 * state of the edit activity.
 */
package com.example.forbis.pdfscanner.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.EditPreviewActivity;
import com.example.forbis.pdfscanner.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Size;

public class CustomView extends AppCompatImageView
{
    /**
     * Set by move events that find a held corner. On the final up it decides whether the edit
     * screen's edge state is changed.
     */
    boolean pointTouched = false;

    private static final String LOG_TAG = "CustomView";

    /**
     * Maps a pointer id to the Point in points that finger is dragging. The values are the same
     * objects, so moving them edits points directly.
     */
    private SparseArray<Point> mCirclePointer = new SparseArray<>();
    public static Bitmap bitmap;
    public static int canvasShift;
    public static Size bitmapSize;
    public static List<Point> points = new ArrayList<>();

    private Paint circlePaint;
    private Paint borderPaint;
    private Paint linePaint;

    private int strokeWidth;
    private int pointRadius;


    private void init(Context context)
    {
        this.pointRadius = AppUtils.dpToPx(9);
        this.strokeWidth = AppUtils.dpToPx(2);
        // The bitmap is inset by the circle radius plus the stroke width. At 2x density this is 18
        // + 4 = 22 px. The value is static, so it is recomputed by every instance's init.
        canvasShift = this.pointRadius + this.strokeWidth;

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getResources().getColor(R.color.white_transparent));
        circlePaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.colorAccent));
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(getResources().getColor(R.color.colorAccent));
        linePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draw lines and circles
     * @param canvas
     */
    @Override
    public void onDraw(@NonNull Canvas canvas)
    {
        try {
            // If the static bitmap is null, this throws and the catch skips the whole frame.
            canvas.drawBitmap(bitmap, canvasShift, canvasShift, null);

            for (int i = 0; i < points.size(); i++) {
                Point pointA = points.get(i);
                Point pointB;
                // The last point connects back to the first, so four points draw four edges of a
                // closed shape.
                if (i + 1 >= points.size()) {
                    pointB = points.get(0);
                } else {
                    pointB = points.get(i + 1);
                }
                canvas.drawLine((float)pointA.x + canvasShift, (float)pointA.y + canvasShift, (float)pointB.x + canvasShift, (float)pointB.y + canvasShift, linePaint);
            }

            // Circles are drawn after all lines so they cover the line ends. Each circle is filled
            // first, then outlined with the same radius.
            for (int i = 0; i < points.size(); i++) {
                Point point = points.get(i);
                canvas.drawCircle((float)point.x + canvasShift, (float)point.y + canvasShift, pointRadius, circlePaint);
                canvas.drawCircle((float)point.x + canvasShift, (float)point.y + canvasShift, pointRadius, borderPaint);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Set dimension for view
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;
        try {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Height keeps the bitmap's aspect ratio at the given width. For example, width 1080
            // with a 2000 by 1500 bitmap gives 1080 * 1500 / 2000 = 810. If bitmap is null the
            // exception is caught and height keeps its initial value.
            height = ((width * bitmap.getHeight()) / bitmap.getWidth());
        } catch (Throwable ignored) {}
        setMeasuredDimension(width, height);
    }

    /**
     * Obtain new X and Y position when crop points are dragged
     * @param event
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (CustomView.points == null) {
            return false;
        }

        boolean handled = false;
        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: //First finger down only
                // A new gesture drops any pointer mapping, and drag, left from the last one.
                this.clearCirclePointer();
                pointTouched = false;
                int x1 = (int) event.getX(0);
                int y1 = (int) event.getY(0);
                Point circle1 = this.obtainTouchedCircle(x1, y1);
                // Only a press inside a corner circle starts a drag, and that corner jumps to the
                // clamped press position at once.
                if (circle1 != null) {
                    final Point xyTouch1 = this.getXYTouch(x1, y1);
                    circle1.x = xyTouch1.x;
                    circle1.y = xyTouch1.y;
                    this.mCirclePointer.put(event.getPointerId(0), circle1);
                }
                invalidate();
                handled = true;
                break;
            // Each extra finger can grab a different corner, so two corners can be dragged
            // together.
            case MotionEvent.ACTION_POINTER_DOWN: // Second and subsequent finger down events
                int pointerId2 = event.getPointerId(pointerIndex);
                int x2 = (int) event.getX(pointerIndex);
                int y2 = (int) event.getY(pointerIndex);
                Point circle2 = this.obtainTouchedCircle(x2, y2);
                if (circle2 != null) {
                    this.mCirclePointer.put(pointerId2, circle2);
                    final Point xyTouch2 = getXYTouch(x2, y2);
                    circle2.x = xyTouch2.x;
                    circle2.y = xyTouch2.y;
                }
                invalidate();
                handled = true;

                break;
            case MotionEvent.ACTION_MOVE: // Any finger move events
                int pointerCount = event.getPointerCount();
                // Every pointer is checked on each move. pointTouched ends with the result for the
                // last pointer in the event, so a finger that holds no corner can clear it.
                for (int i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    int x3 = (int) event.getX(i);
                    int y3 = (int) event.getY(i);
                    Point circle = this.mCirclePointer.get(pointerId);
                    if (circle != null) {
                        pointTouched = true;
                        final Point xyTouch = this.getXYTouch(x3, y3);
                        circle.x = xyTouch.x;
                        circle.y = xyTouch.y;
                    } else {
                        pointTouched = false;
                    }
                }

                invalidate();
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                clearCirclePointer();
                invalidate();
                // A drag sets the edit screen's static edgeDetection flag and its toggle icon. A
                // press that is released without a move over a held corner leaves both unchanged.
                if (pointTouched) {
                    EditPreviewActivity.edgeDetection = true;
                    EditPreviewActivity.toggleEdgesButton.setImageResource(R.drawable.ic_crop_free);
                }
                handled = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerId = event.getPointerId(pointerIndex);
                // Only this finger's mapping is dropped, so the other fingers keep dragging their
                // corners.
                this.mCirclePointer.remove(pointerId);
                invalidate();
                handled = true;
                break;
            // Cancel leaves the pointer map in place; the next ACTION_DOWN clears it.
            case MotionEvent.ACTION_CANCEL:
                handled = true;
                break;
            default:
                break;
        }

        // The result is true for every action handled above, whatever the superclass returns.
        return super.onTouchEvent(event) || handled;
    }

    /**
     * Clear circle pointer
     */
    private void clearCirclePointer()
    {
        this.mCirclePointer.clear();
    }

    /**
     * Calculate canvas press point
     * @param x
     * @param y
     * @return Point
     */
    private Point getXYTouch(int x, int y)
    {
        // The bitmap is drawn canvasShift in from the view's edge, so the touch is moved into its
        // coordinates first. Then it is clamped to 0..width and 0..height of bitmapSize. For
        // example, x = -5 becomes 0, and x = 1200 becomes 1080 when the width is 1080. bitmapSize
        // must be set before any touch.
        x -= canvasShift;
        y -= canvasShift;
        if (x < 0) {
            x = 0;
        } else if (x > (int) CustomView.bitmapSize.width) {
            x = (int) CustomView.bitmapSize.width;
        }
        if (y < 0) {
            y = 0;
        } else if (y > (int)CustomView.bitmapSize.height) {
            y = (int) CustomView.bitmapSize.height;
        }

        return new Point(x, y);
    }

    /**
     * Get touched circle
     * @param pressX
     * @param pressY
     * @return Point
     */
    private Point getTouchedCircle(int pressX, int pressY)
    {
        // Returns the first corner whose hit circle contains the press, so with overlapping
        // corners the earlier one in points wins. The test compares squared distances, which
        // avoids a square root, and measures from the corner offset by pointRadius on both axes.
        // With radius 18, a corner at (100, 100) and a press at (120, 130): (118 - 120)² + (118 -
        // 130)² = 4 + 144 = 148 ≤ 324, so it is a hit.
        Iterator<Point> iterator = CustomView.points.iterator();
        Point circle;
        do {
            if (!iterator.hasNext()) {
                circle = null;
                break;
            }
            circle = iterator.next();
        } while ((circle.x + pointRadius - pressX) * (circle.x + pointRadius - pressX) + (circle.y + pointRadius - pressY) * (circle.y + pointRadius - pressY) > pointRadius * pointRadius);

        return circle;
    }

    /**
     * Method for obtaining the circle, we need to know the circle radius to see if the user pressed on the screen in that moment or not
     * @param pressX
     * @param pressY
     * @return Point
     */
    private Point obtainTouchedCircle(int pressX, int pressY)
    {
        return this.getTouchedCircle(pressX, pressY);
    }

    /**
     * Every constructor calls init, which sizes the paints from the screen density and resets the
     * static canvasShift.
     */
    public CustomView(Context context)
    {
        super(context);
        init(context);
    }

    public CustomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
}
