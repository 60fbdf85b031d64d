/*
 * Lets the user rotate, crop and save one captured page. A preview bitmap passed in through static
 * fields is rotated and fitted to the screen width. When edge detection is on, OpenCV searches it
 * for the largest four-sided contour, and the corners go to CustomView, where the user can adjust
 * them. The preview is drawn once OpenCV is ready in onResume. The save button decodes the
 * original bytes, warps them to a rectangle through the scaled corners and shows the result. It
 * may then ask for a document name, and finally writes the page through FileItem and opens
 * GalleryDetailActivity. previewBitmap and originalImageBytes must be set before this activity is
 * created.
 */
package com.example.forbis.pdfscanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.example.forbis.pdfscanner.helpers.PreferenceStore;
import com.example.forbis.pdfscanner.models.CustomView;
import com.example.forbis.pdfscanner.models.FileItem;
import com.example.forbis.pdfscanner.models.Gallery;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * The EditPreviewActivity class is used to edit the cropping of a picture and save the picture.
 */

public class EditPreviewActivity extends AppCompatActivity
{

	/**
	 * Static, so the user's choice stays in effect for later instances in the same process; read
	 * by updatePreview.
	 */
	public static boolean edgeDetection = true;

	public static ImageView toggleEdgesButton;

	/**
	 * Full-resolution page, rebuilt from originalImageBytes by ProcessImageTask and then encoded
	 * by SaveFileTask.
	 */
	public static Bitmap fullBitmap;
	/**
	 * Screen-sized image that updatePreview rotates and crops; ProcessImageTask replaces it with a
	 * scaled copy of the warped page.
	 */
	public static Bitmap previewBitmap;

	/**
	 * Encoded image bytes, decoded with BitmapFactory only when the page is processed at full
	 * size.
	 */
	public static byte[] originalImageBytes;
	/**
	 * Degrees added up by the rotate buttons in steps of 90 and never wrapped, so -270 and 90 give
	 * the same turn.
	 */
	public static int rotation;
	/**
	 * Used as width divided by height: updatePreview derives a height as width / aspectRatio.
	 */
	public static float aspectRatio;
	/**
	 * The preview's unrotated size, taken in onCreate, which later fits rotated previews to the
	 * screen width.
	 */
	public static Size imageSize;

	/**
	 * Runs once OpenCV is usable, because detectCorners needs its native code; updatePreview is
	 * only safe after this point.
	 */
	private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this)
	{
		@Override
		public void onManagerConnected(int status)
		{
			// On failure, control passes to the base class's default handling and no preview is
			// drawn.
			if (status != SUCCESS)
			{
				super.onManagerConnected(status);
				return;
			}

			try
			{
				updatePreview();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};
	private CustomView customView;
	private RelativeLayout maskLayout;
	private DisplayMetrics displayMetrics;
	private int galleryId;
	private List<Gallery> galleries;
	private EditText nameEditText;

	/**
	 * A gallery_id of -1 makes the flow ask for a name before saving and afterwards use the last
	 * gallery's index.
	 */
	public EditPreviewActivity()
	{
		galleryId = PreferenceStore.getInstance().getInt("gallery_id");
	}

	/**
	 * Avoids a square root because only comparisons between distances are needed.
	 */
	private double squaredDistance(Point p1, Point p2)
	{
		return Math.pow(Math.abs(p1.x - p2.x), 2) + Math.pow(Math.abs(p1.y - p2.y), 2);
	}

	/**
	 * Returns four corners ordered top-left, bottom-left, bottom-right, top-right in the bitmap's
	 * pixel space. If no four-sided contour is found, it falls back to the bitmap's own corners.
	 */
	private List<Point> detectCorners(Bitmap bitmap)
	{
		Mat image = new Mat();
		org.opencv.android.Utils.bitmapToMat(bitmap, image);

		Size previewSize = new Size(image.size().width, image.size().height);
		Mat matGray = new Mat(previewSize, CvType.CV_8UC1);
		Imgproc.cvtColor(image, matGray, Imgproc.COLOR_RGB2GRAY, 1);
		image.release();
		// A light blur followed by a fixed threshold of 100 gives a black and white image, so the
		// page border becomes a contour edge.
		Imgproc.blur(matGray, matGray, new Size(2, 2));
		Imgproc.threshold(matGray, matGray, 100, 255, Imgproc.THRESH_BINARY);

		ArrayList<MatOfPoint> contours = new ArrayList<>();

		Mat hierarchyMat = new Mat();

		Imgproc.findContours(matGray, contours, hierarchyMat, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		hierarchyMat.release();
		matGray.release();

		MatOfPoint2f largestContour2f = new MatOfPoint2f();
		MatOfPoint2f contour2f = new MatOfPoint2f();

		double quadrilateralArea = -1;

		for (int i = 0; i < contours.size(); i++)
		{
			MatOfPoint contour = contours.get(i);

			double area = Imgproc.contourArea(contour);

			// Contours no larger than the best quadrilateral so far are skipped before the costly
			// simplification. The area starts at -1, so the first contour is always tried.
			if (area <= quadrilateralArea)
				continue;

			MatOfPoint2f contourCurve = new MatOfPoint2f(contour.toArray());

			// The tolerance grows with the contour's point count; for example, a 120-point contour
			// is simplified with an epsilon of 6 pixels.
			Imgproc.approxPolyDP(contourCurve, contour2f, (int) contour.total() * 0.05, true);

			contourCurve.release();

			// Only shapes that simplify to exactly four vertices count, so a large five-sided blob
			// cannot win.
			if (contour2f.total() == 4)
			{
				// Copied, because contour2f is overwritten by the next simplification.
				contour2f.copyTo(largestContour2f);
				quadrilateralArea = area;
			}
		}
		contour2f.release();

		List<Point> corners = largestContour2f.toList();

		boolean defaultPositions = false;

		// An empty largestContour2f means nothing qualified.
		if (corners.size() != 4)
		{
			corners = new ArrayList<>();
			corners.add(new Point(0, 0));
			corners.add(new Point(0, bitmap.getHeight()));
			corners.add(new Point(bitmap.getWidth(), bitmap.getHeight()));
			corners.add(new Point(bitmap.getWidth(), 0));
			defaultPositions = true;
		}

		if (!defaultPositions)
		{
			// The vertices from approxPolyDP may start at any corner. If A to B is the flatter
			// side, the list is rotated by one so that A to B runs more vertically.
			Point cornerA = corners.get(0),
					cornerB = corners.get(1),
					cornerC = corners.get(2),
					cornerD = corners.get(3),
					cornerTemp;

			// Shift the corner order by one position
			if (Math.abs(cornerA.y - cornerB.y) < Math.abs(cornerC.y - cornerB.y))
			{
				cornerTemp = cornerD;
				cornerD = cornerC;
				cornerC = cornerB;
				cornerB = cornerA;
				cornerA = cornerTemp;

				corners = new ArrayList<>();

				corners.add(cornerA);
				corners.add(cornerB);
				corners.add(cornerC);
				corners.add(cornerD);
			}
		}

		largestContour2f.release();

		Point topRight = new Point(),
				topLeft = new Point(),
				bottomRight = new Point(),
				bottomLeft = new Point();

		// Each of the four passes keeps the point nearest one image corner. For example, with
		// points (10,20), (15,300), (200,310) and (190,5) in a 210x320 bitmap, (10,20) lies 500
		// squared pixels from (0,0) and becomes topLeft.
		double minLength = Integer.MAX_VALUE;

		Point pt1 = new Point(0, 0);
		Point pt2;

		for (int i = 0; i < corners.size(); i++)
		{
			pt2 = corners.get(i);
			double newLength = squaredDistance(pt1, pt2);
			if (newLength < minLength)
			{
				minLength = newLength;
				topLeft = corners.get(i);
			}
		}

		minLength = Integer.MAX_VALUE;
		pt1 = new Point(bitmap.getWidth(), 0);

		for (int i = 0; i < corners.size(); i++)
		{
			pt2 = corners.get(i);
			double newLength = squaredDistance(pt1, pt2);
			if (newLength < minLength)
			{
				minLength = newLength;
				topRight = corners.get(i);
			}
		}

		minLength = Integer.MAX_VALUE;
		pt1 = new Point(bitmap.getWidth(), bitmap.getHeight());

		for (int i = 0; i < corners.size(); i++)
		{
			pt2 = corners.get(i);
			double newLength = squaredDistance(pt1, pt2);
			if (newLength < minLength)
			{
				minLength = newLength;
				bottomRight = corners.get(i);
			}
		}

		minLength = Integer.MAX_VALUE;
		pt1 = new Point(0, bitmap.getHeight());

		for (int i = 0; i < corners.size(); i++)
		{
			pt2 = corners.get(i);
			double newLength = squaredDistance(pt1, pt2);
			if (newLength < minLength)
			{
				minLength = newLength;
				bottomLeft = corners.get(i);
			}
		}

		// The same order as the fallback list and as the destination points in warpToQuad, which
		// depends on it.
		corners = new ArrayList<>();
		corners.add(topLeft);
		corners.add(bottomLeft);
		corners.add(bottomRight);
		corners.add(topRight);

		return corners;
	}

	/**
	 * Actual Euclidean length, needed here because the side lengths set the output size.
	 */
	private double distance(Point p1, Point p2)
	{
		return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	/**
	 * Return a list of corner points scaled for use with the full sized image.
	 */
	private List<Point> getScaledPoints()
	{
		// Reads the corners the user left in CustomView, so it must run before onPreviewReady
		// clears them.
		Size fullSize = new Size(fullBitmap.getWidth(), fullBitmap.getHeight());
		Size previewSize = new Size(CustomView.bitmap.getWidth(), CustomView.bitmap.getHeight());

		// Each axis is scaled separately. For example, a 3000x4000 full image over a 600x800
		// preview gives 5 on both axes, so (10,20) becomes (50,100).
		float scaleWidth = (float) fullSize.width / (float) previewSize.width;
		float scaleHeight = (float) fullSize.height / (float) previewSize.height;

		List<Point> scaledPoints = new ArrayList<>();

		for (int i = 0; i < CustomView.points.size(); i++)
		{
			Point point = CustomView.points.get(i);

			Point scaledPoint = new Point(
					Math.round(point.x * scaleWidth),
					Math.round(point.y * scaleHeight)
			);
			scaledPoints.add(scaledPoint);
		}

		return scaledPoints;
	}

	/**
	 * Crop the image and align it using the points provided.
	 *
	 * @param image  a bitmap of the source image
	 * @param pointSrc a list of corner points
	 */
	private Bitmap warpToQuad(Bitmap image, List<Point> pointSrc)
	{
		Mat matImage = new Mat();
		org.opencv.android.Utils.bitmapToMat(image, matImage);

		// Any other corner count returns the source bitmap unwarped.
		if (pointSrc.size() != 4)
			return image;

		Mat matSrc = Converters.vector_Point2f_to_Mat(pointSrc);

		// Compute chord lengths
		// Points come in detectCorners order (top-left, bottom-left, bottom-right, top-right).
		double leftLength = distance(pointSrc.get(0), pointSrc.get(1));
		double bottomLength = distance(pointSrc.get(1), pointSrc.get(2));
		double rightLength = distance(pointSrc.get(2), pointSrc.get(3));
		double topLength = distance(pointSrc.get(3), pointSrc.get(0));

		// Take the longer of opposite lengths respectively to
		// Compute width, height of our rectangle

		double maxHeight;
		double maxWidth;

		// Each output side takes the longer of its two opposite edges, and the other side is then
		// stretched by the matching ratio.
		if (leftLength > rightLength)
			maxHeight = leftLength;
		else
			maxHeight = rightLength;

		if (bottomLength > topLength)
			maxWidth = bottomLength;
		else
			maxWidth = topLength;

		// Take a ratio of opposite lengths to create a rectangle from our approximation
		if (maxWidth > maxHeight)
		{
			// Example: left 400, right 380, bottom 300, top 250 gives height 400 and width 300.
			// Since width is not larger, width becomes 300 * 400/380, about 316.
			double ratio;
			if (bottomLength > topLength)
				ratio = bottomLength / topLength;
			else
				ratio = topLength / bottomLength;

			maxHeight = maxHeight * ratio;
		}
		else
		{
			double ratio;
			if (leftLength > rightLength)
				ratio = leftLength / rightLength;
			else
				ratio = rightLength / leftLength;

			maxWidth = maxWidth * ratio;
		}

		// Create destination points
		Size sizeDst = new Size(maxWidth, maxHeight);

		Point topLeftPt = new Point(0, 0);
		Point bottomLeftPt = new Point(0, sizeDst.height);
		Point bottomRightPt = new Point(sizeDst.width, sizeDst.height);
		Point topRightPt = new Point(sizeDst.width, 0);

		List<Point> dst = new ArrayList<>();

		dst.add(topLeftPt);
		dst.add(bottomLeftPt);
		dst.add(bottomRightPt);
		dst.add(topRightPt);

		Mat matDst = Converters.vector_Point2f_to_Mat(dst);

		// The source and destination lists share the same corner order, so the transform maps each
		// picked corner onto the matching corner of the upright rectangle.
		Mat matPerspectiveTransform = Imgproc.getPerspectiveTransform(matSrc, matDst);

		// Used to Align Image
		Mat matDestination = new Mat(sizeDst, CvType.CV_8UC4);

		// This is used to align the original image after edge detection.
		Imgproc.warpPerspective(matImage, matDestination, matPerspectiveTransform, sizeDst);
		matImage.release();

		Bitmap destinationImage = Bitmap.createBitmap(matDestination.cols(), matDestination.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(matDestination, destinationImage);
		matDestination.release();

		return destinationImage;
	}

	/**
	 * Called after ProcessImageTask, on the UI thread, to show the cropped page without corner
	 * handles.
	 */
	private void onPreviewReady()
	{
		CustomView.points = null;
		CustomView.bitmap = EditPreviewActivity.previewBitmap;
		customView.requestLayout();
		customView.invalidate();

		final Handler handler = new Handler();

		// A new document waits 750 ms before asking for its name; an existing gallery saves
		// straight away.
		if (galleryId == -1)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showNameDialog();
				}
			}, 750);
		}
		else
		{
			new SaveFileTask().execute();
		}
	}

	/**
	 * Updates the preview image according to the size of the original image and the parameters set by the user.
	 * That means that it is rotated, scaled and edge detection is applied unless it has been turned off with the
	 * "Toggle Edge Detection" button.
	 */
	private void updatePreview()
	{
		// Always works from previewBitmap, so the rotation is absolute rather than added onto the
		// last result.
		Matrix matrix = new Matrix();
		matrix.postRotate(EditPreviewActivity.rotation);

		Bitmap bitmapRotated = Bitmap.createBitmap(EditPreviewActivity.previewBitmap, 0, 0, EditPreviewActivity.previewBitmap.getWidth(), EditPreviewActivity.previewBitmap.getHeight(), matrix, true);

		int newWidth = bitmapRotated.getWidth();
		int newHeight = bitmapRotated.getHeight();

		// A quarter turn can make the image wider than the original preview. For example, 600x800
		// turned becomes 800x600, which is narrowed to 600 minus the margin, with its height taken
		// from aspectRatio.
		if (newWidth > EditPreviewActivity.imageSize.width)
		{
			newWidth = (int) EditPreviewActivity.imageSize.width - CameraActivity.previewMargin;
			newHeight = Math.round(newWidth / EditPreviewActivity.aspectRatio) - CameraActivity.previewMargin;
		}

		bitmapRotated = Bitmap.createScaledBitmap(bitmapRotated, newWidth, newHeight, true);

		// Any corners the user moved are discarded and recomputed on every rotation, toggle or
		// resume.
		List<Point> points = new ArrayList<>();

		if (edgeDetection)
		{
			points = detectCorners(bitmapRotated);
		}
		else
		{
			points.add(new Point(0, 0));
			points.add(new Point(0, newHeight));
			points.add(new Point(newWidth, newHeight));
			points.add(new Point(newWidth, 0));
		}

		// CustomView reads these static fields when it draws, so they are set before the relayout
		// and redraw.
		CustomView.points = points;
		CustomView.bitmap = bitmapRotated;
		CustomView.bitmapSize = new Size(newWidth, newHeight);
		customView.requestLayout();
		customView.invalidate();
	}

	/**
	 * The default name ends in the gallery count plus one for a new document, for example "… 4"
	 * when three galleries exist.
	 */
	private void showNameDialog()
	{

		galleries = Gallery.getGalleries();

		View layout = View.inflate(this, R.layout.edit_name_dialog, null);

		nameEditText = (EditText) layout.findViewById(R.id.edit_name);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_document_name);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				FileItem.galleryName = nameEditText.getText().toString();
				dialog.dismiss();
				try
				{
					InputMethodManager inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(
							Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				catch (Throwable e)
				{

				}

				new SaveFileTask().execute();

			}
		});
		int documentNumber = 1;
		if (galleryId == -1)
		{
			documentNumber += galleries.size();
		}
		nameEditText.setText(AppUtils.getDefaultDocumentName() + " " + documentNumber);
		builder.setView(layout);
		// Not cancelable, so the only way out is OK, which always starts the save.
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
	}

	/**
	 * Any failure while building the screen, such as previewBitmap still being null, ends the
	 * activity instead of crashing it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_edit_preview);

			customView = (CustomView) findViewById(R.id.custom_view);
			maskLayout = (RelativeLayout) findViewById(R.id.navigation_mask);
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			EditPreviewActivity.imageSize = new Size(previewBitmap.getWidth(), previewBitmap.getHeight());
			CustomView.bitmapSize = EditPreviewActivity.imageSize;

			ImageButton backButton = (ImageButton) findViewById(R.id.back_from_edit);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(EditPreviewActivity.this, CameraActivity.class);
					startActivity(intent);
					finish();
				}
			});

			ImageButton rotateLeftButton = (ImageButton) findViewById(R.id.rotate_left);
			rotateLeftButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only the angle changes here; updatePreview rebuilds the preview and
					// redetects corners.
					EditPreviewActivity.rotation -= 90;
					updatePreview();
				}
			});

			ImageButton rotateRightButton = (ImageButton) findViewById(R.id.rotate_right);
			rotateRightButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					EditPreviewActivity.rotation += 90;
					updatePreview();
				}
			});

			ImageButton saveButton = (ImageButton) findViewById(R.id.save_file);

			saveButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					maskLayout.setVisibility(View.VISIBLE);
					new ProcessImageTask().execute();
				}
			});

			EditPreviewActivity.toggleEdgesButton = (ImageButton) findViewById(R.id.toggle_edges);
			toggleEdgesButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The icon shows ic_crop_free while detection is on and ic_crop while it is
					// off.
					EditPreviewActivity.edgeDetection = !EditPreviewActivity.edgeDetection;

					EditPreviewActivity.toggleEdgesButton.setImageResource(
							EditPreviewActivity.edgeDetection ?
									R.drawable.ic_crop_free :
									R.drawable.ic_crop
					);

					updatePreview();
				}
			});
		}
		catch (Throwable e)
		{
			finish();
		}
	}

	/**
	 * Runs on every resume. It tries the bundled OpenCV libraries first, and otherwise asks the
	 * OpenCV Manager for version 3.2.0 and waits for the callback.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (!OpenCVLoader.initDebug())
		{
			OpenCVLoader.initAsync("3.2.0", this, openCvCallback);
		}
		else
		{
			openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}
	}

	/**
	 * Runs the heavy decode and warp off the UI thread while the mask and a progress dialog cover
	 * the screen.
	 */
	private class ProcessImageTask extends AsyncTask
	{
		private ProgressDialog progressDialog;

		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = AppUtils.createProgressDialog(EditPreviewActivity.this, getString(R.string.please_wait));

		}

		@Override
		protected Object doInBackground(Object[] params)
		{

			// With edge detection off, the points are the picture's corners, so the same warp
			// saves the whole photo.
			{
				Matrix m = new Matrix();
				// The full image gets the user's rotation plus one extra quarter turn before the
				// corners are applied.
				m.postRotate(EditPreviewActivity.rotation + 90);
				EditPreviewActivity.fullBitmap = BitmapFactory.decodeByteArray(originalImageBytes, 0, originalImageBytes.length);
				EditPreviewActivity.fullBitmap = Bitmap.createBitmap(EditPreviewActivity.fullBitmap, 0, 0, EditPreviewActivity.fullBitmap.getWidth(), EditPreviewActivity.fullBitmap.getHeight(), m, true);
				EditPreviewActivity.fullBitmap = warpToQuad(EditPreviewActivity.fullBitmap, getScaledPoints());

				// The new preview keeps the warped page's shape at the original preview width. For
				// example, a 2000x3000 page at width 600 becomes 600x900.
				float aspectRatio = (float) EditPreviewActivity.fullBitmap.getHeight() / EditPreviewActivity.fullBitmap.getWidth();

				int width = (int) imageSize.width;
				int height = Math.round(width * aspectRatio);
				EditPreviewActivity.previewBitmap = Bitmap.createScaledBitmap(EditPreviewActivity.fullBitmap, width, height, true);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onPreviewReady();
			progressDialog.dismiss();
		}
	}

	/**
	 * Writes the page, then hands control to the gallery screen, or reports the error.
	 */
	private class SaveFileTask extends AsyncTask
	{
		private ProgressDialog progressDialog;

		protected void onPreExecute()
		{
			super.onPreExecute();

			try
			{
				progressDialog = AppUtils.createProgressDialog(EditPreviewActivity.this, getString(R.string.saving_files));
			}
			catch (Throwable e)
			{

			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			try
			{
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				// The bitmap is encoded as a JPEG at quality 100, and FileItem stores the
				// resulting bytes under each of its names.
				fullBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream);
				byte[] fullSize = byteOutputStream.toByteArray();

				FileItem imageFileItem = new FileItem(fullSize);
				// Save the file.
				imageFileItem.saveJPEG("image_full");
				imageFileItem.saveJPEG("image_thumb");

				imageFileItem.saveJPEG("image_big_thumb");

				imageFileItem.saveJPEG("quality_big");
				imageFileItem.saveJPEG("quality_pdf");
				imageFileItem.savePreferences();

				System.gc();

				Intent intent = new Intent(getBaseContext(), GalleryDetailActivity.class);
				// A new document is given the index of the last gallery, read after
				// savePreferences has run.
				if (galleryId == -1)
				{
					galleryId = Gallery.getGalleries().size() - 1;

				}
				// CLEAR_TOP brings an existing GalleryDetailActivity forward and closes the
				// activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("gallery_id", galleryId);
				intent.putExtra("display_interstitial_ad", false);

				GalleryDetailActivity.companion.setGalleryId(galleryId);

				startActivity(intent);
				finish();

			}
			catch (Throwable e)
			{
				// The Throwable is returned so onPostExecute can tell failure from the null that
				// success returns.
				Log.e("EditPreviewActivity", "" + e.getMessage());
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{

			}

			// A failed save is reported, and the screen is left, as no page was stored.
			if (result instanceof Throwable)
			{
				Toast.makeText(EditPreviewActivity.this, "Saving the page failed.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

}
