/*
 * Lets the user frame a picture inside a screen-shaped window, once for portrait and once for
 * landscape, and tune its brightness, contrast, saturation and balance before saving the result to
 * shared preferences. onCreate samples the bitmap to screen size. It fills each orientation's crop
 * parameters from screen settings, then picture settings, then a default rectangle, and both
 * orientations share one set of draw parameters. PictureView keeps one matrix per orientation that
 * maps bitmap pixels to view pixels. onMeasure sizes the fixed window, and the first onDraw builds
 * the matrices from the stored fractional bounds. Touches, menu items, the value bar and
 * zoom-to-fit all edit the active matrix. On OK each matrix is turned back into window fractions
 * plus angle, flips and draw values, written to preferences on a worker thread, and the screen
 * number and path are returned to the caller.
 */
package rom.burger.utilities.bitmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class ActivityAdjust extends Activity implements CustomMenu.ItemClickListener
{
	/**
	 * Intent extra keys, read from the launching intent and written back into the result intent on
	 * OK.
	 */
	public static final String SCREEN_NUMBER = "screen-number";
	public static final String PICTURE_PATH = "picture-path";

	/**
	 * Values the menu handler compares against groupPosition; they equal the order in which
	 * onCreate adds the menu groups.
	 */
	private final int MENU_ITEM_FLIP_HORIZONTALLY = 0;
	private final int MENU_ITEM_FLIP_VERTICALLY = 1;
	private final int MENU_ITEM_ROTATE_90_CLOCKWISE = 2;
	private final int MENU_ITEM_ROTATE_90_COUNTER_CLOCKWISE = 3;
	private final int MENU_ITEM_ROTATE_180 = 4;

	/**
	 * Geometry and state for one orientation: the fixed window, the whole-picture rectangle
	 * derived from stored bounds, and the live bitmap-to-view matrix, together with the crop and
	 * draw parameters that are edited and finally saved.
	 */
	private final static class PictureParams
	{
		final RectF rectW = new RectF(); // bounds of picture (visible part)
		final RectF rectP = new RectF(); // bounds of picture (whole)
		final Matrix matrix = new Matrix();

		/**
		 * Set once initializeMatrix runs, so onDraw builds the matrix only on the first draw and
		 * not on every measure.
		 */
		boolean initialized = false;
		/**
		 * These are the same objects as the activity's crop fields and its single draw-parameter
		 * object, so edits made here are what onClick_Background and the saved preferences see.
		 */
		final Utilities.PictureCropParams cropParams; // to be saved/restored
		final Utilities.PictureDrawParams drawParams; // to be saved/restored

		PictureParams(Utilities.PictureCropParams cropParams, Utilities.PictureDrawParams drawParams)
		{
			this.cropParams = cropParams;
			this.drawParams = drawParams;
		}

		/**
		 * Centres the window in the view with its long side at 95% of the view's shorter side,
		 * while aspectS shortens the other side: the long side is vertical in portrait and
		 * horizontal in landscape. For a 1080x1800 view and aspectS 0.5625, margin is 513 and
		 * marginS about 288.6, so the portrait window is about (251.4, 387, 828.6, 1413).
		 */
		void initialize(boolean isPortrait, int width, int height, float aspectS)
		{
			float margin = (Math.min(width, height) * 0.95f) * 0.5f;
			float marginS = aspectS * margin;
			float offsetX = 0.f;
			float offsetY = 0.f;

			if (isPortrait)
			{
				offsetX = width / 2.f;
				offsetY = height / 2.f;
				rectW.set(offsetX - marginS, offsetY - margin, offsetX + marginS, offsetY + margin);
			}
			else
			{
				offsetX = width / 2.f;
				offsetY = height / 2.f;
				rectW.set(offsetX - margin, offsetY - marginS, offsetX + margin, offsetY + marginS);
			}

			// Snaps the window edges to whole pixels by truncating toward zero, so 251.44 becomes
			// 251.
			rectW.set((int) rectW.left, (int) rectW.top, (int) rectW.right, (int) rectW.bottom);

			// Bounds are fractions of the picture, so window size divided by the fraction span
			// gives the whole picture's size in view pixels, and rectP extends the window outward
			// by the cropped-off fractions. With bounds 0.25..0.75 and a 500 px wide window, the
			// picture is 1000 px wide and rectP.left lies 250 px left of the window.
			float scaleX = rectW.width() / (cropParams.bounds.right - cropParams.bounds.left);
			float scaleY = rectW.height() / (cropParams.bounds.bottom - cropParams.bounds.top);
			rectP.set(rectW.left - cropParams.bounds.left * scaleX, rectW.top - cropParams.bounds.top * scaleY, rectW.right + scaleX * (1f - cropParams.bounds.right), rectW.bottom + scaleY * (1f - cropParams.bounds.bottom));
		}

		/**
		 * Builds the matrix as: scale the bitmap to rectP, move it to rectP's corner, then rotate
		 * by the stored angle about the window centre. The flip is pre-applied about the bitmap
		 * centre, so it acts in bitmap coordinates before everything else. Needs rectP from
		 * initialize, so it must follow a measure.
		 */
		void initializeMatrix(Bitmap bitmap)
		{
			float sx = rectP.width() / bitmap.getWidth();
			float sy = rectP.height() / bitmap.getHeight();
			matrix.reset();
			matrix.postScale(sx, sy);
			matrix.postTranslate(rectP.left, rectP.top);
			matrix.postRotate(cropParams.angle, rectW.centerX(), rectW.centerY());
			matrix.preScale(cropParams.flipX == 0 ? 1 : -1, cropParams.flipY == 0 ? 1 : -1, bitmap.getWidth() / 2.f, bitmap.getHeight() / 2.f);
			initialized = true;
		}

		/**
		 * Sets box to the picture's axis-aligned box in view pixels, its corners mapped through
		 * the matrix.
		 */
		void mapBox(Bitmap bitmap, RectF box)
		{
			// Corners are listed as x,y pairs: top-left, top-right, bottom-left, bottom-right.
			// After mapping, the min and max of the x and y values give the box, which is larger
			// than the picture whenever it is rotated.
			float[] pts = new float[]{0, 0, bitmap.getWidth(), 0, 0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight()};
			matrix.mapPoints(pts);
			box.set(Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6])),
					Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7])),
					Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6])),
					Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7])));
		}

		/**
		 * Removes the flip and the full tracked rotation from the matrix so the picture's box and
		 * the window share an unrotated frame, then expresses the window edges as fractions of
		 * that box. It changes both the matrix and cropParams.bounds, which afterwards hold view
		 * pixels, so it is only fit to be called once, when editing is done.
		 */
		String getPrefValue(Bitmap bitmap)
		{
			// Important: these transformations have to be in reverse order !
			matrix.preScale(cropParams.flipX == 0 ? 1 : -1, cropParams.flipY == 0 ? 1 : -1, bitmap.getWidth() / 2.f, bitmap.getHeight() / 2.f);
			matrix.postRotate(-cropParams.angle, rectW.centerX(), rectW.centerY());

			mapBox(bitmap, cropParams.bounds);

			// A picture box spanning x 0..1000 with the window at x 250..750 yields 0.25 and 0.75.
			// The string starts with '#' and has thirteen comma-separated values: four window
			// fractions, background, angle, the four draw values, a literal 0, then flipX and
			// flipY.
			return "#"
				+ (rectW.left - cropParams.bounds.left) / cropParams.bounds.width() + ","
				+ (rectW.top - cropParams.bounds.top) / cropParams.bounds.height() + ","
				+ (rectW.right - cropParams.bounds.left) / cropParams.bounds.width() + ","
				+ (rectW.bottom - cropParams.bounds.top) / cropParams.bounds.height()
				+ "," + cropParams.background + "," + cropParams.angle
				+ "," + drawParams.brightness + "," + drawParams.contrast + "," + drawParams.saturation
				+ "," + drawParams.balance + ",0," + cropParams.flipX + "," + cropParams.flipY;
		}
	}

	private PictureView _pictureView = null;
	private CustomValueBar _valueBarView = null;

	private ImageButton _buttonRotate = null;
	private ImageButton _buttonBrightness = null;
	private ImageButton _buttonContrast = null;
	private ImageButton _buttonSaturation = null;
	private ImageButton _buttonWarmth = null;

	/**
	 * Screen size in pixels; its shape picks the starting orientation, and its width sets the
	 * value bar step.
	 */
	private final Point _screenSize = new Point();
	private boolean _isPortrait = true;
	/**
	 * _aspectS is the screen's short/long ratio used for the window shape; _aspectP is the
	 * picture's width/height and stays 1 when no picture loads.
	 */
	private float _aspectS = 1.f;
	private float _aspectP = 1.f;
	private int _screenNumber = -1;
	private String _picturePath = "";
	/**
	 * Stays null when the path is empty or loading fails; several handlers return early in that
	 * case.
	 */
	private Bitmap _picture = null;
	/**
	 * These three objects are also held by PictureView's two PictureParams, so they carry the live
	 * edits.
	 */
	private final Utilities.PictureCropParams _portraitCrop = new Utilities.PictureCropParams();
	private final Utilities.PictureCropParams _landscapeCrop = new Utilities.PictureCropParams();
	private final Utilities.PictureDrawParams _drawParams = new Utilities.PictureDrawParams();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adjust);

		Utilities.getScreenSize(this, _screenSize);
		// Portrait is chosen only when the screen is taller than wide, so a square screen starts
		// in landscape.
		_isPortrait = _screenSize.y > _screenSize.x;
		// The screen's short/long ratio (≤ 1) frames the portrait crop and its long/short ratio (≥
		// 1) the landscape one. A 1080x1920 screen gives 0.5625 and about 1.778.
		float aspectPortrait = Math.min(_screenSize.x * 1f / _screenSize.y, _screenSize.y * 1f / _screenSize.x);
		float aspectLandscape = Math.max(_screenSize.y * 1f / _screenSize.x, _screenSize.x * 1f / _screenSize.y);
		// Same value as aspectPortrait, kept in a field because PictureView needs it for both
		// window shapes.
		_aspectS = Math.min(_screenSize.x * 1f / _screenSize.y, _screenSize.y * 1f / _screenSize.x);

		// A missing screen number defaults to 0.
		_picturePath = getIntent().getStringExtra(PICTURE_PATH);
		_screenNumber = getIntent().getIntExtra(SCREEN_NUMBER, 0);
		// The bitmap is sampled to the screen size; no load is attempted for a missing or empty
		// path.
		if (_picturePath != null && !_picturePath.equals(""))
		{
			_picture = Utilities.loadSampleBitmap(_picturePath, _screenSize.x, _screenSize.y);
		}
		if (_picture != null)
		{
			_aspectP = _picture.getWidth() * 1f / _picture.getHeight();
		}

		// Each orientation falls back from settings stored for this screen number, to settings
		// stored for this picture, to a default rectangle of the matching aspect. Both
		// orientations' lookups fill the single _drawParams.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utilities._prefs, Context.MODE_PRIVATE);
		if (!Utilities.getScreenSettings(prefs, _screenNumber, true, _portraitCrop, _drawParams))
		{
			if (!Utilities.getPictureSettings(prefs, _picturePath, true, _portraitCrop, _drawParams))
			{
				Utilities.getDefaultRect(prefs, _portraitCrop, _aspectP, aspectPortrait);
			}
		}
		if (!Utilities.getScreenSettings(prefs, _screenNumber, false, _landscapeCrop, _drawParams))
		{
			if (!Utilities.getPictureSettings(prefs, _picturePath, false, _landscapeCrop, _drawParams))
			{
				Utilities.getDefaultRect(prefs, _landscapeCrop, _aspectP, aspectLandscape);
			}
		}

		// These views must be found before PictureView is created, because its constructor
		// attaches listeners to the buttons and the value bar.
		_valueBarView = findViewById(R.id.valueBar);
		_buttonRotate = findViewById(R.id.buttonRotate);
		_buttonBrightness = findViewById(R.id.buttonBrightness);
		_buttonContrast = findViewById(R.id.buttonContrast);
		_buttonSaturation = findViewById(R.id.buttonSaturation);
		_buttonWarmth = findViewById(R.id.buttonWarmth);
		final View buttonOrientation = findViewById(R.id.buttonOrientation);
		buttonOrientation.setBackgroundResource(_isPortrait ? R.drawable.button_portrait : R.drawable.button_landscape);

		FrameLayout container = findViewById(R.id.container);
		_pictureView = new PictureView(this);
		container.addView(_pictureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Groups are added in the order 0 to 4 so their positions line up with the MENU_ITEM
		// constants that onMenuItemClick compares against.
		CustomMenu buttonMenu = findViewById(R.id.buttonMenu);
		buttonMenu.setListener(this);
		buttonMenu.clear();
		buttonMenu.addGroup(new String[]{"\u2194"}, new String[]{"Flip Horizontally"}, new int[]{MENU_ITEM_FLIP_HORIZONTALLY});
		buttonMenu.addGroup(new String[]{"\u2195"}, new String[]{"Flip Vertically"}, new int[]{MENU_ITEM_FLIP_VERTICALLY});
		buttonMenu.addGroup(new String[]{"\u21B7"}, new String[]{"Rotate 90\u00b0"}, new int[]{MENU_ITEM_ROTATE_90_CLOCKWISE});
		buttonMenu.addGroup(new String[]{"\u21B6"}, new String[]{"Rotate 90\u00b0"}, new int[]{MENU_ITEM_ROTATE_90_COUNTER_CLOCKWISE});
		buttonMenu.addGroup(new String[]{"\u21BB"}, new String[]{"Rotate 180\u00b0"}, new int[]{MENU_ITEM_ROTATE_180});
		buttonMenu.init();
	}

	@Override
	public void onMenuItemClick(CustomMenu view, int groupPosition, int childPosition)
	{
		// Without a picture there is nothing to flip or rotate.
		if (_picture == null)
		{
			return;
		}
		// Edits apply to whichever orientation is currently shown.
		final PictureParams pictureSettings = _pictureView.getPictureSettings(_isPortrait);

		if (groupPosition == MENU_ITEM_FLIP_HORIZONTALLY)
		{
			pictureSettings.cropParams.flipX = pictureSettings.cropParams.flipX == 0 ? 1 : 0;
			// Pre-scaling mirrors in bitmap coordinates about the bitmap centre, the same way
			// initializeMatrix applies the stored flip, so the picture mirrors in place.
			pictureSettings.matrix.preScale(-1.f, 1.f, _picture.getWidth() / 2.f, _picture.getHeight() / 2.f);
		}
		else if (groupPosition == MENU_ITEM_FLIP_VERTICALLY)
		{
			pictureSettings.cropParams.flipY = pictureSettings.cropParams.flipY == 0 ? 1 : 0;
			pictureSettings.matrix.preScale(1.f, -1.f, _picture.getWidth() / 2.f, _picture.getHeight() / 2.f);
		}
		else if (groupPosition == MENU_ITEM_ROTATE_90_CLOCKWISE)
		{
			// Undoing the current angle and applying the new one about the window centre gives a
			// net 90° turn there, while keeping the stored angle equal to the matrix's total
			// rotation.
			pictureSettings.matrix.postRotate(-pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
			pictureSettings.cropParams.angle = pictureSettings.cropParams.angle + 90f;
			pictureSettings.matrix.postRotate(pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
		}
		else if (groupPosition == MENU_ITEM_ROTATE_90_COUNTER_CLOCKWISE)
		{
			pictureSettings.matrix.postRotate(-pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
			pictureSettings.cropParams.angle = pictureSettings.cropParams.angle - 90f;
			pictureSettings.matrix.postRotate(pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
		}
		else if (groupPosition == MENU_ITEM_ROTATE_180)
		{
			pictureSettings.matrix.postRotate(-pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
			pictureSettings.cropParams.angle = pictureSettings.cropParams.angle + 180;
			pictureSettings.matrix.postRotate(pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
		}

		// Redraws and reloads the value bar, which may be showing the angle that just changed.
		_pictureView.postInvalidate();
		_pictureView.initializeValueBars(_pictureView._selectedButton); // Contains value bar values
	}

	/**
	 * Draws the active orientation's picture, window mask and guide grid, and turns touches,
	 * button clicks and value-bar changes into edits of that orientation's matrix and parameters.
	 */
	private class PictureView extends View implements OnClickListener
	{
		private int _width = 0;
		private int _height = 0;
		private final Paint _paint = new Paint();
		private final PictureParams _portrait = new PictureParams(_portraitCrop, _drawParams);
		private final PictureParams _landscape = new PictureParams(_landscapeCrop, _drawParams);
		/**
		 * _t0 and _t1 hold the pointer ids of the first and second tracked fingers, -1 when free.
		 * _tv is 0 while the rotate bar is being dragged and -1 otherwise. Any of them at 0 or
		 * above shows the grid.
		 */
		private int _t0 = -1;
		private int _t1 = -1;
		private int _tv = -1;
		/**
		 * Last seen positions of the tracked fingers, used to measure movement between events.
		 */
		private final PointF _p0 = new PointF();
		private final PointF _p1 = new PointF();
		private ImageButton _selectedButton = null;
		/**
		 * Toggled at the start of every ZoomToFit, so the first call (true to false) takes the
		 * cover branch and the next one the fit-inside branch.
		 */
		boolean _zoomMode = true;

		public PictureView(Context context)
		{
			super(context);

			_buttonRotate.setOnClickListener(this);
			_buttonBrightness.setOnClickListener(this);
			_buttonContrast.setOnClickListener(this);
			_buttonSaturation.setOnClickListener(this);
			_buttonWarmth.setOnClickListener(this);

			// Starts with the rotate button selected.
			initializeValueBars(_buttonRotate);

			// Routes value-bar changes by the selected button. Only rotation touches the matrix;
			// the others change draw values used by the color filter.
			_valueBarView.setListener((value, finished) -> {
				PictureParams pictureSettings = getPictureSettings(_isPortrait);
				if (_selectedButton == _buttonRotate)
				{
					// Rotates by the difference so the matrix's total rotation becomes the new
					// value: going from 30 to 45 turns it a further 15 degrees about the window
					// centre.
					pictureSettings.matrix.postRotate(value - pictureSettings.cropParams.angle, pictureSettings.rectW.centerX(), pictureSettings.rectW.centerY());
					pictureSettings.cropParams.angle = value;
					// While the drag is unfinished, _tv keeps the grid visible.
					_tv = finished ? -1 : 0;
					CheckBounds();
				}
				else if (_selectedButton == _buttonBrightness)
				{
					pictureSettings.drawParams.brightness = value;
				}
				else if (_selectedButton == _buttonContrast)
				{
					pictureSettings.drawParams.contrast = value;
				}
				else if (_selectedButton == _buttonSaturation)
				{
					pictureSettings.drawParams.saturation = value;
				}
				else if (_selectedButton == _buttonWarmth)
				{
					pictureSettings.drawParams.balance = value;
				}
				// Requests the redraw 100 ms later rather than immediately.
				postInvalidateDelayed(100);
			});
		}

		synchronized PictureParams getPictureSettings(boolean isPortrait)
		{
			return isPortrait ? _portrait : _landscape;
		}

		@Override
		public void onClick(View view)
		{
			if (view instanceof ImageButton)
			{
				initializeValueBars((ImageButton) view);
			}
		}

		/**
		 * Marks the chosen button with the highlight color, then loads the value bar with that
		 * button's current value and range. Rotation spans -360 to 360, the draw values -1 to 1,
		 * and any other button a neutral 0 in -100 to 100. The second argument shrinks as screen
		 * width grows. Also reapplies the view background for the current orientation.
		 */
		private void initializeValueBars(ImageButton selectedButton)
		{
			_buttonRotate.setBackgroundColor(Color.TRANSPARENT);
			_buttonBrightness.setBackgroundColor(Color.TRANSPARENT);
			_buttonContrast.setBackgroundColor(Color.TRANSPARENT);
			_buttonSaturation.setBackgroundColor(Color.TRANSPARENT);
			_buttonWarmth.setBackgroundColor(Color.TRANSPARENT);
			_selectedButton = selectedButton;
			selectedButton.setBackgroundColor(0xFF131725);

			PictureParams pictureSettings = getPictureSettings(_isPortrait);

			if (_selectedButton == _buttonRotate)
			{
				_valueBarView.setValue(pictureSettings.cropParams.angle, 50f / _screenSize.x, -360f, 360f, true);
			}
			else if (_selectedButton == _buttonBrightness)
			{
				_valueBarView.setValue(pictureSettings.drawParams.brightness, 1.2f / _screenSize.x, -1.f, 1.f, false);
			}
			else if (_selectedButton == _buttonContrast)
			{
				_valueBarView.setValue(pictureSettings.drawParams.contrast, 1.2f / _screenSize.x, -1.f, 1.f, false);
			}
			else if (_selectedButton == _buttonSaturation)
			{
				_valueBarView.setValue(pictureSettings.drawParams.saturation, 1.2f / _screenSize.x, -1.f, 1.f, false);
			}
			else if (_selectedButton == _buttonWarmth)
			{
				_valueBarView.setValue(pictureSettings.drawParams.balance, 1.2f / _screenSize.x, -1.f, 1.f, false);
			}
			else
			{
				_valueBarView.setValue(0, 1, -100, 100, false);
			}

			setBackgroundColor(Utilities.getBackgroundColor(_picture, pictureSettings.cropParams.background));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Both windows are recomputed on every measure, but the matrices are built only in the
			// first onDraw, so later measures move the window and not the already built matrices.
			_width = View.MeasureSpec.getSize(widthMeasureSpec);
			_height = View.MeasureSpec.getSize(heightMeasureSpec);

			_portrait.initialize(true, _width, _height, _aspectS);
			_landscape.initialize(false, _width, _height, _aspectS);

			setMeasuredDimension(_width, _height);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (_picture == null)
			{
				return;
			}

			// On the first draw with a picture, each matrix is built once from its rectP, and the
			// value bar and background are reloaded for the selected button.
			if (!_landscape.initialized)
			{
				_landscape.initializeMatrix(_picture);
				initializeValueBars(_selectedButton);
			}
			if (!_portrait.initialized)
			{
				_portrait.initializeMatrix(_picture);
				initializeValueBars(_selectedButton);
			}

			final PictureParams pictureSettings = getPictureSettings(_isPortrait);
			// The color filter from the four draw values applies only to the bitmap; it is cleared
			// before the mask is drawn.
			_paint.setColorFilter(Utilities.getColorFilter(pictureSettings.drawParams.brightness, pictureSettings.drawParams.contrast, pictureSettings.drawParams.saturation, pictureSettings.drawParams.balance));
			_paint.setColor(Color.WHITE);
			_paint.setStyle(Paint.Style.FILL);
			_paint.setPathEffect(null);
			canvas.drawBitmap(_picture, pictureSettings.matrix, _paint);

			_paint.setColorFilter(null);
			// Four translucent black bands cover everything above, below, left and right of the
			// window, and then the window gets a white outline.
			_paint.setColor(0x77000000);
			canvas.drawRect(0, 0, _width, pictureSettings.rectW.top, _paint);
			canvas.drawRect(0, pictureSettings.rectW.bottom, _width, _height, _paint);
			canvas.drawRect(0, pictureSettings.rectW.top, pictureSettings.rectW.left, pictureSettings.rectW.bottom, _paint);
			canvas.drawRect(pictureSettings.rectW.right, pictureSettings.rectW.top, _width, pictureSettings.rectW.bottom, _paint);
			_paint.setColor(Color.WHITE);
			_paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(pictureSettings.rectW, _paint);

			if (_t0 >= 0 || _t1 >= 0 || _tv >= 0)
			{
				// Grid spacing is 1.1/4 of the window's shorter side, laid out from the window
				// centre in both directions. A 576 px side gives about 158.4 px, so a 1080 px wide
				// view gets 6 lines each way; i = 0 draws the centre lines twice.
				float grid = Math.min(pictureSettings.rectW.width(), pictureSettings.rectW.height()) * 1.1f / 4;
				int dx = (int) (_width / grid);
				int dy = (int) (_height / grid);

				// A light pass offset by one pixel and a dark pass on the exact lines give a
				// two-tone grid.
				_paint.setColor(0x90FFFFFF);
				_paint.setStyle(Paint.Style.STROKE);
				for (int i = 0; i < dx; i++)
				{
					canvas.drawLine(pictureSettings.rectW.centerX() + i * grid + 1, 0, pictureSettings.rectW.centerX() + i * grid + 1, _height, _paint);
					canvas.drawLine(pictureSettings.rectW.centerX() - i * grid + 1, 0, pictureSettings.rectW.centerX() - i * grid + 1, _height, _paint);
				}
				for (int i = 0; i < dy; i++)
				{
					canvas.drawLine(0, pictureSettings.rectW.centerY() + i * grid + 1, _width, pictureSettings.rectW.centerY() + i * grid + 1, _paint);
					canvas.drawLine(0, pictureSettings.rectW.centerY() - i * grid + 1, _width, pictureSettings.rectW.centerY() - i * grid + 1, _paint);
				}
				_paint.setColor(0x66000000);
				for (int i = 0; i < dx; i++)
				{
					canvas.drawLine(pictureSettings.rectW.centerX() + i * grid, 0, pictureSettings.rectW.centerX() + i * grid, _height, _paint);
					canvas.drawLine(pictureSettings.rectW.centerX() - i * grid, 0, pictureSettings.rectW.centerX() - i * grid, _height, _paint);
				}
				for (int i = 0; i < dy; i++)
				{
					canvas.drawLine(0, pictureSettings.rectW.centerY() + i * grid, _width, pictureSettings.rectW.centerY() + i * grid, _paint);
					canvas.drawLine(0, pictureSettings.rectW.centerY() - i * grid, _width, pictureSettings.rectW.centerY() - i * grid, _paint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// For POINTER_DOWN and POINTER_UP the action bits carry the index of the pointer
			// involved; for other actions this gives 0. t is that pointer's id, which stays stable
			// while indexes can shift between events.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int idx0 = 0;
			int ptr = event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
			int idx1 = ptr >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int t = event.getPointerId(idx1);

			if (action == MotionEvent.ACTION_DOWN)
			{
				_p0.x = event.getX();
				_p0.y = event.getY();
				_t0 = t;
			}
			else if (action == MotionEvent.ACTION_POINTER_DOWN)
			{
				// A new finger takes the first free slot; a third finger is ignored while both
				// slots are held.
				if (_t0 < 0)
				{
					_p0.x = event.getX(idx1);
					_p0.y = event.getY(idx1);
					_t0 = t;
				}
				else if (_t1 < 0)
				{
					_p1.x = event.getX(idx1);
					_p1.y = event.getY(idx1);
					_t1 = t;
				}
			}
			else if (action == MotionEvent.ACTION_POINTER_UP)
			{
				if (t == _t0)
				{
					_t0 = -1;
				}
				else if (t == _t1)
				{
					_t1 = -1;
				}
			}
			else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
			{
				// Lifting the last finger clears both slots and redraws to hide the grid.
				_t0 = -1;
				_t1 = -1;
				postInvalidate();
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				// Two fingers pinch and turn, and one finger pans using whichever slot is still
				// held. Positions are stored after each step so the next event measures from here.
				if (_t0 >= 0 && _t1 >= 0)
				{
					// Indexes are looked up from the stored ids because a pointer's index can
					// change between events.
					idx0 = event.findPointerIndex(_t0);
					idx1 = event.findPointerIndex(_t1);
					PointF q0 = new PointF(event.getX(idx0), event.getY(idx0));
					PointF q1 = new PointF(event.getX(idx1), event.getY(idx1));
					ScaleBounds(_p0, _p1, q0, q1);
					_p0.x = q0.x;
					_p0.y = q0.y;
					_p1.x = q1.x;
					_p1.y = q1.y;
				}
				else if (_t0 >= 0)
				{
					idx0 = event.findPointerIndex(_t0);
					float x = event.getX(idx0);
					float y = event.getY(idx0);
					MoveBounds(x - _p0.x, y - _p0.y);
					_p0.x = x;
					_p0.y = y;
				}
				else if (_t1 >= 0)
				{
					idx1 = event.findPointerIndex(_t1);
					float x = event.getX(idx1);
					float y = event.getY(idx1);
					MoveBounds(x - _p1.x, y - _p1.y);
					_p1.x = x;
					_p1.y = y;
				}
			}

			// Consuming every event keeps the rest of the gesture coming to this view.
			return true;
		}

		/**
		 * Scales and rotates the active matrix about the midpoint of the new finger positions. The
		 * scale is the change in finger distance, and the turn is the value from Utilities.angle
		 * times 90, used as degrees. Zero distances skip the transform, which keeps the ratio from
		 * dividing by zero.
		 */
		private void ScaleBounds(PointF oldP0, PointF oldP1, PointF newP0, PointF newP1)
		{
			float oldDist = Utilities.distance(oldP0, oldP1);
			float newDist = Utilities.distance(newP0, newP1);
			float angle = Utilities.angle(oldP0, oldP1, newP0, newP1) * 90.f;

			PictureParams pictureSettings = getPictureSettings(_isPortrait);

			if (oldDist > 0 && newDist > 0)
			{
				float scaleS = newDist / oldDist;
				pictureSettings.matrix.postScale(scaleS, scaleS, (newP0.x + newP1.x) / 2, (newP0.y + newP1.y) / 2);
				pictureSettings.matrix.postRotate(angle, (newP0.x + newP1.x) / 2, (newP0.y + newP1.y) / 2);
				pictureSettings.cropParams.angle += angle;
				// Java's % keeps the sign, so 350 + 20 becomes 10 and -370 becomes -10, staying
				// inside the rotate bar's -360..360 range.
				pictureSettings.cropParams.angle %= 360;
				if (_selectedButton == _buttonRotate)
				{
					_valueBarView.setValue(pictureSettings.cropParams.angle);
				}
			}

			CheckBounds();
		}

		/**
		 * Pans the picture by the finger's movement in view pixels, then lets CheckBounds pull it
		 * back if needed.
		 */
		private void MoveBounds(float dx, float dy)
		{
			PictureParams pictureSettings = getPictureSettings(_isPortrait);
			pictureSettings.matrix.postTranslate(dx, dy);
			CheckBounds();
		}

		/**
		 * Keeps the picture's mapped box against the window. If the box is smaller in both
		 * directions, it is scaled up about its centre by the smaller ratio: 400x300 in a 500x600
		 * window grows by 1.25 to 500x375.
		 */
		private void CheckBounds()
		{
			// With no picture there is nothing to place, so only a redraw is requested.
			if (_picture == null)
			{
				postInvalidate();
				return;
			}

			PictureParams pictureSettings = getPictureSettings(_isPortrait);

			final RectF rect = new RectF();
			float sx = 0, sy = 0;

			pictureSettings.mapBox(_picture, rect);

			if (rect.width() < pictureSettings.rectW.width() && rect.height() < pictureSettings.rectW.height())
			{
				float ss = Math.min(pictureSettings.rectW.width() / rect.width(), pictureSettings.rectW.height() / rect.height());
				pictureSettings.matrix.postScale(ss, ss, rect.centerX(), rect.centerY());
				pictureSettings.mapBox(_picture, rect);
			}

			// Per axis, a box narrower than the window is shifted back inside it, and a wider one
			// is shifted so no gap shows at a window edge. For a window at x 100..600, a box at
			// 150..800 moves by -50.
			if (rect.width() < pictureSettings.rectW.width())
			{
				sx = 0;
				if (rect.right > pictureSettings.rectW.right)
				{
					sx = pictureSettings.rectW.right - rect.right;
				}
				if (rect.left < pictureSettings.rectW.left)
				{
					sx = pictureSettings.rectW.left - rect.left;
				}
			}
			else
			{
				sx = 0;
				if (rect.right < pictureSettings.rectW.right)
				{
					sx = pictureSettings.rectW.right - rect.right;
				}
				if (rect.left > pictureSettings.rectW.left)
				{
					sx = pictureSettings.rectW.left - rect.left;
				}
			}

			if (rect.height() < pictureSettings.rectW.height())
			{
				sy = 0;
				if (rect.bottom > pictureSettings.rectW.bottom)
				{
					sy = pictureSettings.rectW.bottom - rect.bottom;
				}
				if (rect.top < pictureSettings.rectW.top)
				{
					sy = pictureSettings.rectW.top - rect.top;
				}
			}
			else
			{
				sy = 0;
				if (rect.bottom < pictureSettings.rectW.bottom)
				{
					sy = pictureSettings.rectW.bottom - rect.bottom;
				}
				if (rect.top > pictureSettings.rectW.top)
				{
					sy = pictureSettings.rectW.top - rect.top;
				}
			}

			pictureSettings.matrix.postTranslate(sx, sy);

			postInvalidate();
		}

        /**
         * Rebuilds the active matrix so the picture either covers or fits inside the window at the
         * current angle, alternating between the two on each call.
         */
        void ZoomToFit()
        {
			if (_picture == null)
			{
				return;
			}

			PictureParams pictureSettings = getPictureSettings(_isPortrait);

			// Folds any angle into 0..π/2, which is all the bounding-box size depends on; 120° and
			// 60° both give π/3.
			float alpha = (float) Math.asin(Math.sin(pictureSettings.cropParams.angle * Math.PI / 180.0)); // -Pi/2 <= alpha <= Pi/2
			if (alpha < 0) alpha += Math.PI; // 0 <= alpha <= Pi
			if (alpha > Math.PI/2) alpha = (float) (Math.PI - alpha); // 0 <= alpha <= Pi/2

			float s = (float) Math.sin(alpha);
			float c = (float) Math.cos(alpha);
			float width = pictureSettings.rectW.width();
			float height = pictureSettings.rectW.height();

			// Width and height of the window rotated by alpha, the area the picture must span in
			// its own frame. The scaled values are the picture width that matches that height and
			// the picture height that matches that width. At angle 0, a 500x500 window and a 2:1
			// picture give 500, 500, 1000 and 250.
			float oldAreaHeight = Math.abs(height * c + width * s);
			float scaledAreaHeight = _aspectP * oldAreaHeight;
			float oldAreaWidth = Math.abs(height * s + width * c);
			float scaledAreaWidth = oldAreaWidth / _aspectP;

			float scaleX;
			float scaleY;

			_zoomMode = !_zoomMode;
			// When the area is wider than the picture's shape, fitting inside takes the area
			// height and covering takes the area width, and the reverse otherwise. In the example
			// above, the fit branch gives 500x250 and the cover branch 1000x500.
			if (_zoomMode) {
				scaleX = (oldAreaWidth > scaledAreaHeight ? scaledAreaHeight : oldAreaWidth) / _picture.getWidth();
				scaleY = (oldAreaWidth > scaledAreaHeight ? oldAreaHeight : scaledAreaWidth) / _picture.getHeight();
			} else {
				scaleX = (oldAreaWidth > scaledAreaHeight ? oldAreaWidth : scaledAreaHeight) / _picture.getWidth();
				scaleY = (oldAreaWidth > scaledAreaHeight ? scaledAreaWidth : oldAreaHeight) / _picture.getHeight();
			}

			// Order is: flip about the bitmap centre, scale, then rotate about the origin. The
			// mapped bitmap centre is then translated onto the window centre.
			pictureSettings.matrix.reset();
			pictureSettings.matrix.postScale(pictureSettings.cropParams.flipX == 0 ? 1 : -1, pictureSettings.cropParams.flipY == 0 ? 1 : -1, _picture.getWidth() / 2.f, _picture.getHeight() / 2.f);
			pictureSettings.matrix.postScale(scaleX, scaleY);
			pictureSettings.matrix.postRotate(pictureSettings.cropParams.angle );

			float[] pts = new float[]{_picture.getWidth()/2f, _picture.getHeight()/2f};
			pictureSettings.matrix.mapPoints(pts);
			pictureSettings.matrix.postTranslate(pictureSettings.rectW.centerX() - pts[0] , pictureSettings.rectW.centerY() - pts[1]);
			CheckBounds();
        }
	}

	public void onClick_Orientation(View view)
	{
		// Switches which orientation is shown and edited; each keeps its own matrix and crop
		// parameters, and the value bar is reloaded with that orientation's values.
		_isPortrait = !_isPortrait;
		final View buttonOrientation = findViewById(R.id.buttonOrientation);
		buttonOrientation.setBackgroundResource(_isPortrait ? R.drawable.button_portrait : R.drawable.button_landscape);
		_pictureView.postInvalidate();
		_pictureView.initializeValueBars(_pictureView._selectedButton);

	}

	/**
	 * Store new picture settings
	 */
	public void onClick_Ok(View view)
	{
		// Without a picture there are no settings to store.
		if (_picture == null)
		{
			onClick_Cancel(view);
			return;
		}
		Intent result = new Intent();

		// getPrefValue changes both matrices, so it runs only here, after which the activity
		// finishes.
		final String portraitPref = _pictureView._portrait.getPrefValue(_picture);
		final String landscapePref = _pictureView._landscape.getPrefValue(_picture);

		final SharedPreferences prefs = getApplicationContext().getSharedPreferences(Utilities._prefs, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();

		// The strings are computed first on the UI thread, so the worker only writes final values;
		// substring(1) drops the leading '#'. Each orientation is saved under the screen number
		// and under the picture path, and one apply commits all four.
		new Thread(() -> {
				Utilities.setPrefScreenSettings(prefs, edit, _screenNumber, portraitPref.substring(1), true);
				Utilities.setPrefPictureSettings(edit, _picturePath, portraitPref.substring(1), true);
				Utilities.setPrefScreenSettings(prefs, edit, _screenNumber, landscapePref.substring(1), false);
				Utilities.setPrefPictureSettings(edit, _picturePath, landscapePref.substring(1), false);
				edit.apply();
		}).start();

		// The caller gets back the screen number and path this activity used.
		result.putExtra(SCREEN_NUMBER, _screenNumber);
		result.putExtra(PICTURE_PATH, _picturePath);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	public void onClick_Cancel(View view)
	{
		// Leaves stored settings untouched.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onClick_ZoomToFit(View view)
	{
		_pictureView.ZoomToFit();
	}

	public void onClick_Background(View view){
		// Steps the shown orientation's background index by one. Utilities.getBackgroundColor
		// turns the index and picture into the view's color, and the index is saved with the crop
		// on OK.
		if (_isPortrait) {
			_portraitCrop.background++;
			_pictureView.setBackgroundColor(Utilities.getBackgroundColor(_picture, _portraitCrop.background));
		} else {
			_landscapeCrop.background++;
			_pictureView.setBackgroundColor(Utilities.getBackgroundColor(_picture, _landscapeCrop.background));
		}
		_pictureView.postInvalidate();
	}
}
