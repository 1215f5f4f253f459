/*
 * Helpers for a multi-desktop wallpaper: typed access to one private SharedPreferences store,
 * parsing of stored placement strings, and decoding of picture files into bitmaps sized for the
 * screen. getResizedBitmap ties these together. It reads the EXIF orientation and takes placement
 * from the desktop entry, else from the entry keyed by the path hash, else from getDefaultRect. It
 * then decodes with a sample size bounded by limit1 and limit2, draws through a rotate, scale and
 * translate matrix with a colour-matrix paint, optionally filters, and rotates back to the EXIF
 * orientation. prepare sets those limits and the small-screen flag from the display; until it
 * runs, the static defaults apply. Paths starting with COLOR# stand for solid colours, and
 * PictureCollection wraps MediaStore cursors for listing, counting and picking pictures under a
 * folder.
 */
package rom.livewallpaper.fivewallpapers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import rom.burger.utilities.bitmap.Filters;

final class Utilities
{
    /**
     * Name of the private preferences file that holds every key below; the *_prefix keys get a
     * desktop number or a path hash appended, giving one key per desktop or per picture.
     */
    public static final String _prefs = "FiveWallpapersPrefs";
    public static final String _prefs_picture_prefix = "FiveWallpapersPrefs_Picture_";
    public static final String _prefs_settings_portrait_prefix = "FiveWallpapersPrefs_S_";
    public static final String _prefs_settings_landscape_prefix = "FiveWallpapersPrefs_SL_";
    public static final String _prefs_screen_portrait_prefix = "FiveWallpapersPrefs_DS_";
    public static final String _prefs_screen_landscape_prefix = "FiveWallpapersPrefs_DSL_";
    public static final String _prefs_position = "FiveWallpapersPrefs_Position";
    public static final String _prefs_quality = "FiveWallpapersPrefs_Quality";
    public static final String _prefs_effect = "FiveWallpapersPrefs_Effects";
    public static final String _prefs_desktops = "FiveWallpapersPrefs_Desktops";
    public static final String _prefs_order = "FiveWallpapersPrefs_Order";
    public static final String _prefs_auto = "FiveWallpapersPrefs_Auto";
    public static final String _prefs_infinite = "FiveWallpapersPrefs_Infinite";
    public static final String _prefs_parallax_sens = "FiveWallpapersPrefs_Parallax_Sens";
    public static final String _prefs_compatibility = "FiveWallpapersPrefs_Compatibility";
    public static final String _prefs_scrollzone = "FiveWallpapersPrefs_Scrollzone";
    public static final String _prefs_gl = "FiveWallpapersPrefs_GL";
    public static final String _prefs_parallax = "FiveWallpapersPrefs_Parallax";
    public static final String _prefs_doubletap = "FiveWallpapersPrefs_DoubleTap";
    public static final String _prefs_shaking = "FiveWallpapersPrefs_Shaking";

    /**
     * Marks a path as a solid colour rather than a file; the colour follows the last '#' as a
     * signed decimal int, e.g. COLOR#-16777216.
     */
    static final String COLOR_PREFIX = "COLOR#";

    /**
     * Set by prepare when the longer display side is under 500 px; read by getParallaxMaxXShift.
     */
    private static boolean smallScreen = false;
    /**
     * Decode budgets: limit1 caps the output pixel area and limit2 caps its longer side; these
     * values hold until prepare replaces them.
     */
    private static int limit1 = 1024 * 1024, limit2 = 1400;

    private Utilities() {}



    /**
     * getResizedBitmap applies blur or sharpen only when this reports true.
     */
    public static boolean hasFilters()
    {
	return Filters.isLoaded();
    }

    /**
     * Looks at up to five running tasks and returns true when any top activity's short class name
     * contains the launcher class string; a SecurityException, a null service or a null task list
     * all give false.
     */
    public static boolean isGEL(final Context c) {

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if (am != null) {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(5);

                if (tasks != null)
                    for (int i = 0; i < tasks.size(); i++)
                        if (tasks.get(i).topActivity.getShortClassName().contains("com.google.android.launcher.GEL"))
                            return true;
            }
        } catch (SecurityException se) { }
        return false;
    }

    /**
     * The screen-size bucket constants are ordered, so comparing with >= accepts both large and
     * xlarge layouts.
     */
    public static boolean isTablet(final Context context)
    {
	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Converts density-independent pixels with the display metrics, e.g. 12 dp at density 2.0
     * gives 24 px.
     */
    static float dpToPixels(final Context context, final float dp) {
	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Infers an on-screen navigation bar only on API 14 or later with neither a permanent menu key
     * nor a hardware back key; any one failing gives false.
     */
    @SuppressLint("NewApi")
    static boolean hasNavigationBar(final Context context) {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
		!ViewConfiguration.get(context).hasPermanentMenuKey() &&
		!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Treats read-only media as usable too, since pictures are only read from it.
     */
    public static final boolean isMounted()
    {
	final String status = Environment.getExternalStorageState();
	return status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
		|| status.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static final boolean exists(final String sz)
    { return (new File(sz)).exists(); }

    /**
     * Walks up to the nearest existing ancestor, e.g. /a/b/c.jpg with only /a present returns /a;
     * when nothing on the chain exists, it returns the first filesystem root.
     */
    public static final File getFile(final String sz)
    {
	File file;
	file = new File(sz);
	while (file != null && !file.exists()) file = file.getParentFile();

	if (file == null)
	    file = File.listRoots()[0];

	return file;
    }


    /**
     * All preference helpers below take this store or its editor; the setters only stage values,
     * so callers must commit or apply the editor.
     */
    public static final SharedPreferences getSharedPreferences(final Context context)
    { return context.getSharedPreferences(_prefs, Context.MODE_PRIVATE); }
    /**
     * List-style settings are stored as strings and parsed here; a non-numeric stored value makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public static final int getPrefDesktopCount(final SharedPreferences prefs)
    { return Integer.parseInt(prefs.getString(_prefs_desktops, "5")); }
    public static final void setPrefDesktopCount(final SharedPreferences.Editor prefs, int count)
    { prefs.putString(_prefs_desktops, Integer.toString(count)); }
    public static final int getPrefAutoUpdate(final SharedPreferences prefs)
    { return Integer.parseInt(prefs.getString(_prefs_auto, "0")); }
    public static final int getPrefOrder(final SharedPreferences prefs)
    { return Integer.parseInt(prefs.getString(_prefs_order, "0")); }
    public static final boolean getPrefDoubleTap(final SharedPreferences prefs)
    { return prefs.getBoolean(_prefs_doubletap, true); }
    public static final boolean getPrefShaking(final SharedPreferences prefs)
    { return prefs.getBoolean(_prefs_shaking, false); }
    public static final int getPrefEffect(final SharedPreferences prefs)
    { return Integer.parseInt(prefs.getString(_prefs_effect, "5")); }
    public static final int getPrefQuality(final SharedPreferences prefs)
    { return Integer.parseInt(prefs.getString(_prefs_quality, "0")); }
    public static final int getPrefPosition(final SharedPreferences prefs)
    { return Integer.parseInt(prefs.getString(_prefs_position, "0")); }
    public static final boolean getPrefParallax(final SharedPreferences prefs)
    { return prefs.getBoolean(_prefs_parallax, false); }
    /**
     * The stored integer is divided by ten, so the default 3 yields 0.3 and a stored 10 yields
     * 1.0.
     */
    public static final float getPrefParallaxSens(final SharedPreferences prefs)
    { return (float)prefs.getInt(_prefs_parallax_sens, 3)*1f/10f; }
    public static final boolean getPrefCompatibility(final SharedPreferences prefs)
    { return prefs.getBoolean(_prefs_compatibility, false); }
    public static final boolean getPrefInfinite(final SharedPreferences prefs)
    { return prefs.getBoolean(_prefs_infinite, false); }
    /**
     * Stored as text; the default "1.00" parses to 1.0f.
     */
    public static final float getPrefScrollzone(final SharedPreferences prefs)
    { return Float.parseFloat(prefs.getString(_prefs_scrollzone, "1.00")); }
    public static final boolean getPrefUSEGL(final SharedPreferences prefs)
    { return prefs.getBoolean(_prefs_gl, false); }

    /**
     * Gives "/" when no picture has been chosen for that desktop.
     */
    public static final String getPrefPicture(final SharedPreferences prefs, int desktop)
    { return prefs.getString(_prefs_picture_prefix + Integer.toString(desktop), "/"); }
    /**
     * Choosing a new picture drops the desktop's portrait and landscape placement so the old crop
     * is not applied to it; placement stored under the picture's hash is kept and becomes the
     * fallback in getResizedBitmap.
     */
    public static final void setPrefPicture(final SharedPreferences.Editor prefs, int desktop, String sz)
    {
	String _desktop = Integer.toString(desktop);
	prefs.remove(_prefs_screen_portrait_prefix  + _desktop);
	prefs.remove(_prefs_screen_landscape_prefix + _desktop);
	prefs.putString(_prefs_picture_prefix + _desktop, sz);
    }
    public static final void removeSettingsForDesktop(final SharedPreferences.Editor prefs, int desktop)
    {
	String _desktop = Integer.toString(desktop);
	prefs.remove(_prefs_screen_portrait_prefix  + _desktop);
	prefs.remove(_prefs_screen_landscape_prefix + _desktop);
    }
    /**
     * Per-picture placement is keyed by the MD5 hex of the path, so one file keeps its crop on any
     * desktop; an empty string means none is stored.
     */
    public static final String getPrefSettings(final SharedPreferences prefs, String sz, boolean portrait)
    {
	final String hash = hash(sz);
	return portrait ?
		    prefs.getString(_prefs_settings_portrait_prefix  + hash, "") :
		    prefs.getString(_prefs_settings_landscape_prefix + hash, "");
    }
    public static final void setPrefSettings(final SharedPreferences.Editor prefs, String sz, String setting, boolean portrait)
    {
	final String hash = hash(sz);
	if (portrait)
	    prefs.putString(_prefs_settings_portrait_prefix  + hash, setting);
	else
	    prefs.putString(_prefs_settings_landscape_prefix + hash, setting);
    }
    /**
     * Per-desktop placement, kept apart for portrait and landscape; getResizedBitmap tries it
     * before the per-picture entry.
     */
    public static final String getPrefDesktopSettings(final SharedPreferences prefs, int desktop, boolean portrait)
    {
	return portrait ?
		    prefs.getString(_prefs_screen_portrait_prefix  + Integer.toString(desktop), "") :
		    prefs.getString(_prefs_screen_landscape_prefix + Integer.toString(desktop), "");
    }
    public static final void setPrefDesktopSettings(final SharedPreferences.Editor prefs, int desktop, String setting, boolean portrait)
    {
	if (portrait)
	    prefs.putString(_prefs_screen_portrait_prefix  + Integer.toString(desktop), setting);
	else
	    prefs.putString(_prefs_screen_landscape_prefix + Integer.toString(desktop), setting);
    }
    /**
     * Prefers a Wallpapers folder on external storage, then the storage root, and gives "/" when
     * storage is not mounted.
     */
    public static final String getDefaultFolder()
    {
	return isMounted() ? (new File(Environment.getExternalStorageDirectory(), "Wallpapers").exists() ?
		    new File(Environment.getExternalStorageDirectory(), "Wallpapers").getAbsolutePath() :
		    Environment.getExternalStorageDirectory().getAbsolutePath()) : "/";
    }



    /**
     * Null-safe; the other colour helpers assume a non-null path.
     */
    static boolean isColorOrPalette(String path) { return path != null && path.startsWith(COLOR_PREFIX); }
    /**
     * True when the last '#' is the final character, as in "COLOR#" alone, where no concrete
     * colour follows.
     */
    static boolean isPalette(String path) { int i = path.lastIndexOf('#'); return i == path.length()-1; }
    /**
     * Every colour path maps to the single built-in palette; any other path gives null.
     */
    static int[] getPalette(String path) { return path.startsWith(COLOR_PREFIX) ? palette_main : null; }
    /**
     * Parses the text after the last '#'; unparseable text falls back to opaque black 0xff000000.
     */
    static int getColor(String path) { int i = path.lastIndexOf('#'); return tryParse(path.substring(i+1), 0xff000000); }
    /**
     * Appends a random palette entry as decimal text, so "COLOR#" becomes "COLOR#" plus that
     * number, which getColor can read back; a non-colour path gives COLOR#-16777216, the decimal
     * form of 0xff000000.
     */
    static String getRandomColor(String path) {
	int[] palette = getPalette(path);
	return palette != null ? path + Integer.toString(palette[(int)(Math.random()*palette.length)]) : COLOR_PREFIX + Integer.toString(0xff000000);
    }

    /**
     * Builds the LIKE argument for MediaStore queries: "/sdcard/Wallpapers" becomes
     * "/sdcard/Wallpapers/%", which matches files in the folder and in its subfolders, because %
     * also matches '/'.
     */
    private static String compareFolder(final String path)
    { return path + (path.endsWith("/") ? "%" : "/%"); }

    /**
     * Parses the per-picture placement string: left, top, right and bottom as fractions of the
     * picture, then optional background index, rotation angle, brightness, contrast, saturation,
     * balance and filter, with missing trailing fields reset to zero. Returns true only when the
     * four leading floats parse. r is set only after all four have parsed, and the later fields
     * cannot throw, because their parsers default to zero.
     */
    public static final boolean getBitmapSettings(final SharedPreferences prefs, String path, RectF r, intRef bg, floatRef angle, PictureParams params, boolean portrait)
    {
	final String settings = getPrefSettings(prefs, path, portrait);
	if (settings.length() > 0)
	{
	    boolean result = false;
	    try
	    {
		final String[] v = settings.split(",");
		if (v.length >= 4)
		{
		    r.set(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
		    result = true;
		    if (v.length > 4)
			bg.parse(v[4]);
		    else
			bg.set(0);
		    if (v.length > 5)
			angle.parse(v[5]);
		    else
			angle.set(0);
		    params.brightness = v.length > 6 ? tryParseFloat(v[6]) : 0f;
		    params.contrast   = v.length > 7 ? tryParseFloat(v[7]) : 0f;
		    params.saturation = v.length > 8 ? tryParseFloat(v[8]) : 0f;
		    params.balance    = v.length > 9 ? tryParseFloat(v[9]) : 0f;
		    params.filter     = v.length > 10 ? tryParseFloat(v[10]) : 0f;
		}
	    } catch(NumberFormatException e) { }
	    return result;
	}
	return false;
    }
    /**
     * Same format and rules as getBitmapSettings, read from the desktop-keyed entry.
     */
    public static final boolean getDesktopSettings(final SharedPreferences prefs, int desktop, RectF r, intRef bg, floatRef angle, PictureParams params, boolean portrait)
    {
	final String settings = getPrefDesktopSettings(prefs, desktop, portrait);
	if (settings.length() > 0)
	{
	    boolean result = false;
	    try
	    {
		final String[] v = settings.split(",");
		if (v.length >= 4)
		{
		    r.set(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
		    result = true;
		    if (v.length > 4)
			bg.parse(v[4]);
		    else
			bg.set(0);
		    if (v.length > 5)
			angle.parse(v[5]);
		    else
			angle.set(0);
		    params.brightness = v.length > 6 ? tryParseFloat(v[6]) : 0f;
		    params.contrast   = v.length > 7 ? tryParseFloat(v[7]) : 0f;
		    params.saturation = v.length > 8 ? tryParseFloat(v[8]) : 0f;
		    params.balance    = v.length > 9 ? tryParseFloat(v[9]) : 0f;
		    params.filter     = v.length > 10 ? tryParseFloat(v[10]) : 0f;
		}
	    } catch(NumberFormatException e) { }
	    return result;
	}
	return false;
    }

    /**
     * Chooses which part of the picture to show when nothing is stored. Position 0 crops the
     * picture to fill the screen; positions 1 to 3 fit the whole picture and leave bars, setting
     * the background index to 8 (0xff000000 in getBackgroundColor), 9 (0xffffffff) or a random 0
     * to 9. Example: picture aspect 1.5 and screen aspect 0.6 give a ratio of 2.5; position 0
     * gives width 0.4 and rect (0.3,0,0.7,1), while a fitted position gives height 2.5 and rect
     * (0,-0.75,1,1.75).
     */
    public static final void getDefaultRect(final SharedPreferences prefs, RectF r, intRef bg, float bitmap_aspect, float screen_aspect)
    {
	final int position = getPrefPosition(prefs);

	boolean center = position == 0;
	if (position == 1) bg.set(8);
	else if (position == 2) bg.set(9);
	else if (position == 3) bg.set((int)(Math.random()*10));

	if ((bitmap_aspect / screen_aspect > 1f) && center ||
	    (bitmap_aspect / screen_aspect < 1f) && !center)
	{
	    final float width = screen_aspect / bitmap_aspect;
	    r.set(0.5f - width / 2f, 0.0f, 0.5f + width / 2f, 1f);
	}
	else
	{
	    final float height = bitmap_aspect / screen_aspect;
	    r.set(0f, 0.5f - height / 2f, 1f, 0.5f + height / 2f);
	}
    }

    /**
     * Reads only the header and swaps width and height for 90 or 270 degree EXIF orientations,
     * e.g. a 4000x3000 image tagged ROTATE_90 gives 3000x4000.
     */
    public static final void getBitmapRect(String path, Rect r)
    {
	int orientation = 0;
	try
	{
	    final ExifInterface exif = new ExifInterface(path);
	    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	}
	catch (final IOException e)
	{ }

	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	BitmapFactory.decodeFile(path, options);

	if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
	    r.set(0, 0, options.outHeight, options.outWidth);
	else
	    r.set(0, 0, options.outWidth, options.outHeight);
    }



    /**
     * Builds a centred square thumbnail, at most thumb_size per side and turned to the EXIF
     * orientation; it prefers the embedded EXIF thumbnail and decodes the full file only when none
     * was obtained.
     */
    @SuppressWarnings("deprecation")
    public static final Bitmap loadThumbnail(final String path, final ContentResolver cr0, int thumb_size)
    {
	Bitmap thumb = null;

	int orientation = 0;
	try
	{
	    final ExifInterface exif = new ExifInterface(path);
	    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

	    if (exif.hasThumbnail())
	    {
		final byte[] thumbnailBytes = exif.getThumbnail();
		{
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
		    options.inJustDecodeBounds = false;
		    // Rounds the size ratio up to a power of two, e.g. a short side of 3000 over 200 gives
		    // 15, sampled at 16, to about 187 px.
		    options.inSampleSize = to_power_of_two(Math.min(options.outWidth, options.outHeight) / thumb_size);
		    thumb = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
		}
	    }
	}
	catch (final IOException e) { }

	// A null matrix means no rotation, which selects the plain crop overload below.
	Matrix matrix = new Matrix();
	if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
	    matrix.postRotate(90);
	else
	if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
	    matrix.postRotate(180);
	else
	if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
	    matrix.postRotate(270);
	else matrix = null;

	if (thumb == null)
	{
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    options.inJustDecodeBounds = false;
	    options.inSampleSize = to_power_of_two(Math.min(options.outWidth, options.outHeight) / thumb_size);
	    thumb = BitmapFactory.decodeFile(path, options);
	}
	if (thumb != null)
	{
	    final int thumb_width  = thumb.getWidth();
	    final int thumb_height = thumb.getHeight();

	    // The square side is the smaller of thumb_size and the short side, e.g. 187x250 with
	    // thumb_size 200 gives a 187 px square starting at (0,31).
	    final int size = Math.min(thumb_size, Math.min(thumb_width, thumb_height));
	    final int x = (thumb_width  - size) / 2;
	    final int y = (thumb_height - size) / 2;

	    if (matrix == null)
	    {
		Bitmap ThumbImage = Bitmap.createBitmap(thumb, x, y, size, size);
		// createBitmap may hand back the source itself, so the source is recycled only when a new
		// bitmap was made.
		if (thumb != ThumbImage)
		    thumb.recycle();
		thumb = ThumbImage;
	    }
	    else
	    {
		Bitmap ThumbImage = Bitmap.createBitmap(thumb, x, y, size, size, matrix, false);
		if (thumb != ThumbImage)
		    thumb.recycle();
		thumb = ThumbImage;
	    }
	}

	return thumb;
    }

    /**
     * Picks a fill colour from eight edge samples plus black and white. colorID is reduced modulo
     * 10 and then advanced while the next entry, wrapping to 0 after the last, is similar to the
     * starting colour. It therefore ends on the last entry of a run of near-identical samples and
     * is updated in place. A null bitmap gives opaque black.
     */
    public static int getBackgroundColor(Bitmap bitmap, intRef colorID)
    {
	if (bitmap != null)
	{
	    final int colors[] = {
		    bitmap.getPixel(0, 0),
		    bitmap.getPixel(bitmap.getWidth()/2, 0),
		    bitmap.getPixel(bitmap.getWidth()-1, 0),
		    bitmap.getPixel(bitmap.getWidth()-1, bitmap.getHeight()/2),
		    bitmap.getPixel(bitmap.getWidth()-1, bitmap.getHeight()-1),
		    bitmap.getPixel(bitmap.getWidth()/2, bitmap.getHeight()-1),
		    bitmap.getPixel(0, bitmap.getHeight()-1),
		    bitmap.getPixel(0, bitmap.getHeight()/2),
		    0xff000000, 0xffffffff
	    };
	    colorID.set(colorID.get() % colors.length);
	    int color = colors[colorID.get()];
	    while (isSimilar(color, colors[colorID.get()+1 < colors.length ? colorID.get()+1 : 0]))
	    {
		colorID.add(colorID.get()+1 < colors.length ? 1 : -colorID.get());
	    }
	    return colors[colorID.get()];
	}
	return 0xff000000;
    }
    /**
     * Each of red, green and blue must differ by less than 5; alpha is ignored.
     */
    public static boolean isSimilar(int c1, int c2)
    {
	return Math.abs(Color.red(c1) - Color.red(c2)) < 5 &&
		Math.abs(Color.green(c1) - Color.green(c2)) < 5 &&
		Math.abs(Color.blue(c1) - Color.blue(c2)) < 5;
    }

    /**
     * Derives the decode budgets from the default display. Example 480x800: limit1 =
     * 800*1.5*1.5*800 = 1,440,000 and limit2 = 1600. A 320x480 screen counts as small, giving
     * limit1 = 480*1.4*1.4*320 = 301,056 and limit2 = 960. A null display leaves the earlier
     * values.
     */
    @SuppressWarnings("deprecation")
    public static final void prepare(final Context context)
    {
	final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null)
	{
	    final int width = display.getWidth();
	    final int height = display.getHeight();
	    smallScreen = Math.max(height, width) < 500;
	    // pixel budget for decoded pictures, derived from the screen size
	    if (smallScreen)
		limit1 = (int)(Math.max(width, height) * 1.4 * 1.4 * Math.min(width, height));
	    else
		limit1 = (int)(Math.max(width, height) * 1.5 * 1.5 * Math.max(width, height));
	    limit2 = Math.max(width, height) * 2;
	}
    }

    /**
     * Gives 18 dp on tablets, 6 dp on small screens and 12 dp otherwise, truncated to whole
     * pixels; the small-screen case depends on prepare having run.
     */
    public static final int getParallaxMaxXShift(final Context context)
    { return (int)((isTablet(context) ? 18 : smallScreen ? 6 : 12) * dpToPixels(context, 1f)); }

    /**
     * A negative screen skips desktop settings; a null prefs skips all placement and uses centred
     * cover-fit; quality forces ARGB_8888; a stored filter overrides filterType and filterValue.
     * Returns null for an empty path or an undecodable file.
     */
    @SuppressWarnings("deprecation")
    public static final Bitmap getResizedBitmap(final SharedPreferences prefs, int screen, final String path, int width, int height, boolean quality, int filterType, float filterValue)
    {
	Bitmap bitmap = null;
	if (isColorOrPalette(path))
	{
	    // Solid colour path: a 1x1 bitmap holding the parsed colour, with no placement or filters.
	    final Bitmap.Config config = quality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	    final int color = getColor(path);
	    bitmap = Bitmap.createBitmap(1, 1, config);
	    bitmap.setPixel(0, 0, color);
	}
	else if (path.length() > 0)
	{
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    int orientation = 0;
	    try
	    {
		final ExifInterface exif = new ExifInterface(path);
		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	    }
	    catch (final IOException e)
	    { }

	    // Header-only decode to learn the stored, unrotated pixel size.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    final int bitmap_width  = options.outWidth;
	    final int bitmap_height = options.outHeight;

	    final PictureParams params = new PictureParams();
	    RectF bounds = new RectF();
	    final intRef bg = new intRef();
	    final floatRef angle = new floatRef();

	    // Portrait or landscape entries are chosen by height >= width of the requested target,
	    // before the swap below.
	    if (prefs != null)
	    {
		// desktop settings first, then picture settings, then the default placement
		if ((screen < 0 || !getDesktopSettings(prefs, screen, bounds, bg, angle, params, height >= width)) &&
		    !getBitmapSettings(prefs, path, bounds, bg, angle, params, height >= width))
		{
		    // The default rectangle is computed from the displayed aspect, so a picture rotated by
		    // 90 or 270 degrees uses height over width.
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
			getDefaultRect(prefs, bounds, bg, 1f * bitmap_height / bitmap_width, 1f * width / height);
		    else
			getDefaultRect(prefs, bounds, bg, 1f * bitmap_width / bitmap_height, 1f * width / height);
		}
	    }
	    else
	    {
		bounds = null;
		bg.set(0);
	    }

	    // Stored rectangles describe the displayed picture; rotating them forward maps them into
	    // the stored pixel frame that the decode works in.
	    if (bounds != null)
		RotateRect(bounds, orientation, true);

	    // the picture is drawn unrotated, so the target size is swapped
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
	    {
		final int t = width;
		width = height;
		height = t;
	    }

	    // Placement is used only with positive width and height; otherwise the picture is drawn
	    // centred with cover-fit.
	    final boolean usebounds = bounds != null && bounds.width() > 0f && bounds.height() > 0f;

	    // Area cap first, then longest-side cap, both keeping the aspect. Example with the
	    // defaults 1,048,576 and 1400: 1080x1920 has 2,073,600 px, so q = sqrt(1.9775) = 1.406
	    // gives 768x1365, which is already under 1400.
	    if (width * height > limit1)
	    {
		final float q = FloatMath.sqrt(1f * width * height / limit1);
		width  = (int)(width / q);
		height = (int)(height / q);
	    }
	    if (Math.max(width, height) > limit2)
	    {
		final float q = 1f * Math.max(width, height) / limit2;
		width  = (int)(width / q);
		height = (int)(height / q);
	    }

	    // the stored filter holds the type in the integer part and the strength in the fraction
	    if (prefs != null && params.filter != 0f)
	    {
		filterType = (int)params.filter;
		filterValue = params.filter - filterType;
	    }

	    // RGB_565 uses half the memory, but it is chosen only when quality is off and no effective
	    // filter will run on the result.
	    final Bitmap.Config config = !quality && (filterType == 0 || filterValue == 0f) ?
		    Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
	    options.inPreferredConfig = config;
	    options.inJustDecodeBounds = false;

	    // swidth x sheight is the size the whole picture needs so that the bounds part fills the
	    // target, e.g. 768x1365 with bounds 0.5 wide gives 1536x1365; it is also capped by limit1.
	    // The sample size is the smaller whole ratio, so a 4000x3000 file decodes at sample 2.
	    float swidth  = width;
	    float sheight = height;
	    if (usebounds)
	    {
		swidth  /= bounds.width();
		sheight /= bounds.height();
		if (swidth * sheight > limit1)
		{
		    final float q = FloatMath.sqrt(1f * swidth * sheight / limit1);
		    swidth  /= q;
		    sheight /= q;
		}
	    }
	    options.inSampleSize = Math.min((int)Math.floor(bitmap_width / swidth), (int)Math.floor(bitmap_height / sheight));

	    // An OutOfMemoryError or a null result on the first decode leads to one retry with the
	    // sample size raised by 2.
	    Bitmap decoded = null;
	    try
	    {
		decoded = BitmapFactory.decodeFile(path, options);
	    }
	    catch (OutOfMemoryError e)
	    { }
	    if (decoded == null)
	    {
		options.inSampleSize += 2;
		decoded = BitmapFactory.decodeFile(path, options);
	    }

	    Matrix matrix = new Matrix();
	    if (decoded != null)
	    {
		bitmap = Bitmap.createBitmap(width, height, config);
		final Canvas canvas = new Canvas(bitmap);
		final float rotation = checkAngle(angle.get());
		final RectF bounds_b = new RectF();
		final Paint paint = new Paint();
		final ColorMatrixColorFilter colorFilter = adjustColors(params.brightness, params.contrast, params.saturation, params.balance);
		paint.setColorFilter(colorFilter);

		final float aspect = 1f * decoded.getWidth() / decoded.getHeight();
		// With bounds, w x h is the whole picture's size in output pixels, with the smaller factor
		// enlarged to keep the aspect. The picture is offset by -left*w and -top*h. The target is
		// first filled with the sampled background colour, because a fitted placement can leave
		// bars. Without bounds, the picture covers the target, centred.
		if (usebounds)
		{
		    float w = bitmap.getWidth() / bounds.width();
		    float h = bitmap.getHeight() / bounds.height();
		    if (w / h > aspect)
			h = w / aspect;
		    else
			w = h * aspect;
		    bounds_b.left   = -bounds.left * w;
		    bounds_b.right  = bounds_b.left + w;
		    bounds_b.top    = -bounds.top * h;
		    bounds_b.bottom = bounds_b.top + h;
		    paint.setColor(getBackgroundColor(decoded, bg));
		    canvas.drawRect(0f, 0f, width, height, paint);
		}
		else
		{
		    float w = bitmap.getWidth();
		    float h = w / aspect;
		    if (h < bitmap.getHeight())
		    {
			h = bitmap.getHeight();
			w = h * aspect;
		    }
		    bounds_b.set(bitmap.getWidth() / 2 - w / 2f, bitmap.getHeight() / 2 - h / 2f,
			    bitmap.getWidth() / 2 + w / 2f, bitmap.getHeight() / 2 + h / 2f);
		}
		// Order matters: rotate about the decoded picture's centre, then scale to the placement
		// size, then move to its corner, so the user angle turns the picture in place.
		paint.setFilterBitmap(true);
		matrix.postRotate(rotation, decoded.getWidth() / 2, decoded.getHeight() / 2);
		matrix.postScale(bounds_b.width() / decoded.getWidth(), bounds_b.height() / decoded.getHeight());
		matrix.postTranslate(bounds_b.left, bounds_b.top);
		canvas.drawBitmap(decoded, matrix, paint);
		decoded.recycle();
		// Density 0 marks the bitmap as having no density, so later drawing does not rescale it
		// for the screen.
		bitmap.setDensity(0);
	    }

	    if (bitmap != null && hasFilters())
	    {
		if (filterType == 1)
		    Filters.blur(bitmap, filterValue);
		else if (filterType == 2)
		    Filters.sharpen(bitmap, filterValue);
	    }

	    // Turns the result from the stored frame back to the displayed orientation, matching the
	    // width and height swap made earlier.
	    matrix.reset();
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
		matrix.postRotate(90);
	    else
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
		matrix.postRotate(180);
	    else
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
		matrix.postRotate(270);
	    else matrix = null;

	    if (matrix != null && bitmap != null)
	    {
		final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		if (rotated != bitmap)
		    bitmap.recycle();
		bitmap = rotated;
	    }
	}
	return bitmap;
    }

    /**
     * Builds one colour matrix applied in this order: balance, saturation, contrast, brightness,
     * since each postConcat runs after the ones before it; all inputs at 0 give the identity.
     */
    public static ColorMatrixColorFilter adjustColors(float brightness, float contrast, float saturation, float balance)
    {
	final ColorMatrix colorMatrix = new ColorMatrix();

	// colour balance: shifts red against blue, weakened by desaturation
	if (saturation < 0f)
	    balance *= 1f + saturation;
	// Balance 1 gives scale 0.833, red +75, green +12.5 and blue -75, and a negative balance
	// mirrors red and blue; a saturation of -1 zeroes the balance first, so a grey picture gets no
	// tint.
	final float scale = 1f - Math.abs(balance) / 6f;
	final float shift = balance * 75f;
	colorMatrix.postConcat(new ColorMatrix(new float[] {
		scale, 0, 0, 0, shift,
		0, scale, 0, 0, Math.abs(shift / 6f),
		0, 0, scale, 0, -shift,
		0, 0, 0, 1, 0 }));

	final ColorMatrix saturationMatrix = new ColorMatrix();
	saturationMatrix.setSaturation(1f + saturation);
	colorMatrix.postConcat(saturationMatrix);

	// Contrast scales around mid-grey, with the offset keeping 127.5 fixed, e.g. contrast 1 gives
	// cvalue 1.6 and translate -76.5, and 127.5*1.6-76.5 = 127.5.
	final float cvalue = 0.6f * contrast + 1f;
	if (cvalue != 1f)
	{
	    final float translate = (-0.5f * cvalue + 0.5f) * 255f;
	    colorMatrix.postConcat(new ColorMatrix(new float[] {
		    cvalue, 0, 0, 0, translate,
		    0, cvalue, 0, 0, translate,
		    0, 0, cvalue, 0, translate,
		    0, 0, 0, 1, 0 }));
	}

	// Brightness adds the same offset to each channel, e.g. 0.2 adds 20.
	final float bvalue = brightness * 100f;
	if (bvalue != 0f)
	{
	    colorMatrix.postConcat(new ColorMatrix(new float[] {
		    1, 0, 0, 0, bvalue,
		    0, 1, 0, 0, bvalue,
		    0, 0, 1, 0, bvalue,
		    0, 0, 0, 1, 0 }));
	}
	return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * The stream is closed in finally, so it is released even when decoding throws.
     */
    public static Bitmap loadBitmap(final Resources res, final int id)
    {
	final InputStream stream = res.openRawResource(id);
	try
	{
	    return BitmapFactory.decodeStream(stream);
	}
	finally
	{
	    if (stream != null)
		try { stream.close(); } catch (IOException e) { }
	}
    }

    // rotates a normalized rect according to the EXIF orientation
    public static void RotateRect(RectF rect, int orientation, boolean forward)
    {
	// 180 and 270 degrees are two and three quarter turns, and any other orientation leaves the
	// rect unchanged; calling with forward=false undoes forward=true.
	if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
	    RotateRect90(rect, forward);
	else
	if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
	{
	    RotateRect90(rect, forward);
	    RotateRect90(rect, forward);
	}
	else
	if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
	{
	    RotateRect90(rect, forward);
	    RotateRect90(rect, forward);
	    RotateRect90(rect, forward);
	}
    }

    /**
     * Rotates a unit-square rectangle by a quarter turn, swapping its width and height. Example
     * forward: (0.1,0.2,0.5,0.6) becomes (0.2,0.5,0.6,0.9), and the backward branch maps that back
     * to (0.1,0.2,0.5,0.6).
     */
    public static void RotateRect90(RectF rect, boolean forward)
    {
	final RectF r = new RectF(rect);
	if (forward)
	{
	    rect.left   = r.top;
	    rect.top    = 1f - r.right;
	    rect.right  = rect.left + r.height();
	    rect.bottom = rect.top + r.width();
	}
	else
	{
	    rect.top    = r.left;
	    rect.left   = 1f - r.bottom;
	    rect.right  = rect.left + r.height();
	    rect.bottom = rect.top + r.width();
	}
    }


    /**
     * ARGB colour ints written as signed decimals; getRandomColor picks one entry uniformly.
     */
    static final int[] palette_main = { -2232070, -792583, -1116203, -2598, -7968, -4397833, -1981712, -2232661, -5705,
					-15678, -8599058, -3104024, -4399778, -11407, -31098, -12341530, -3962143, -6501347, -17099, -44719,
					-14443300, -4688933, -8078336, -21738, -577745, -15232044, -5744173, -9131264, -25841, -1695969, -15955252,
					-6601780, -10052608, -29689, -2814193, -16743996, -7591484, -11039744, -33792, -3932160, -16747858,
					-8641363, -11896063, -2200576, -5505023, -16757128, -10872962, -13541885, -6206208, -8519678, -16766137,
					-13235381, -15320059, -10408704, -11862014, -16773088, -15007195, -16636922, -13691648, -14352382, -1,
					-16777216 };

    /**
     * Colour adjustments parsed from stored placement; all zero means the picture is drawn
     * unchanged.
     */
    public static class PictureParams
    {
	public float filter = 0f;
	public float brightness = 0f;
	public float contrast = 0f;
	public float saturation = 0f;
	public float balance = 0f;
    }

    /**
     * Wraps a MediaStore cursor with the columns _ID and DATA; whoever creates one must call
     * close.
     */
    public static final class PictureCollection
    {
	/**
	 * The last two paths picked by random, shared by all instances, so that consecutive picks
	 * avoid repeats.
	 */
	private static String _last_random_path0 = "";
	private static String _last_random_path1 = "";

	private final Cursor _cursor;
	/**
	 * The row the cursor is on; moveTo moves relative to it, so the cursor must not be moved by
	 * any other route.
	 */
	private int _index = 0;

	/**
	 * Puts a non-null cursor on its first row to match _index 0; a null cursor gives count 0.
	 */
	PictureCollection(Cursor cursor)
	{
	    if ((_cursor = cursor) != null)
		_cursor.moveToFirst();
	}

	public int count()
	{ return _cursor != null ? _cursor.getCount() : 0; }
	public void close()
	{
	    if (_cursor != null)
		_cursor.close();
	}

	/**
	 * Columns 0 and 1 follow _query_fields_info, so only collections built by create can serve
	 * these getters.
	 */
	public long getId(int index)
	{ moveTo(index); return _cursor.getLong(0); }
	public String getPath(int index)
	{ moveTo(index); return _cursor.getString(1); }

	/**
	 * Moves relative to the current row, e.g. from row 3 to row 5 moves by 2; synchronized so the
	 * move and the _index update happen together.
	 */
	private synchronized void moveTo(int index)
	{
	    _cursor.move(index - _index);
	    _index = index;
	}

	/**
	 * Queries external images first when storage is mounted, and internal images when that yields
	 * no cursor. The sort clause also carries an optional LIMIT, e.g. DATA DESC LIMIT 1, and desc
	 * is read only when orderBy is set.
	 */
	private static Cursor cursor(final Context context, final String path, final String[] projection, final String orderBy, final Boolean desc, final int limit)
	{
	    Cursor cursor = null;
	    if (context != null)
	    {
		final ContentResolver cr = context.getContentResolver();
		final String[] select = new String[] {compareFolder(path)};
		final String orderby = (orderBy != null ? (orderBy + (desc ? " DESC" : " ASC")) : "") +
		    (limit > 0 ? (" LIMIT " + Integer.toString(limit)) : "");

		if (cr != null && isMounted())
		    cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection, Media.DATA + " LIKE ?", select, orderby);
		if (cursor == null && cr != null)
		    cursor = cr.query(Images.Media.INTERNAL_CONTENT_URI, projection, Media.DATA + " LIKE ?", select, orderby);
	    }
	    return cursor;
	}
	public static PictureCollection create(final Context context, final String path, final String orderBy, final Boolean desc)
	{ return new PictureCollection(cursor(context, path, _query_fields_info, orderBy, desc, 0)); }

	public static PictureCollection create(final Context context, final String path)
	{ return new PictureCollection(cursor(context, path, _query_fields_info, null, true, 0)); }
	/**
	 * Asks for at most one row, which is enough to decide whether the folder has any picture.
	 */
	public static boolean isNotEmpty(final Context context, final String path)
	{
	    final Cursor cursor = cursor(context, path, _query_fields_info, Media.DATA, true, 1);
	    final boolean result = cursor != null && cursor.moveToFirst();
	    if (cursor != null)
		cursor.close();
	    return result;
	}
	/**
	 * The COUNT(_ID) projection returns one row whose first column is the number of matching
	 * images; a missing cursor gives 0.
	 */
	public static int count(final Context context, final String path)
	{
	    final Cursor cursor = cursor(context, path, _query_fields_count, null, true, 0);
	    final int result = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
	    if (cursor != null)
		cursor.close();
	    return result;
	}
	/**
	 * Returns a path under the folder, or "" when there is none. Sortorder 0 or a null prevIndex
	 * picks at random; 1 to 4 step through the pictures in date-taken or name order. The query
	 * always sorts ascending, and the descending orders step prevIndex backwards.
	 */
	public static String random(final Context context, final String path, intRef prevIndex, int sortorder)
	{
	    String orderBy = null;
	    boolean desc = false;
	    switch (sortorder) {
	    case 1: orderBy = Images.Media.DATE_TAKEN; desc = false; break;
	    case 2: orderBy = Images.Media.DATE_TAKEN; desc = true; break;
	    case 3: orderBy = Images.Media.DISPLAY_NAME; desc = false; break;
	    case 4: orderBy = Images.Media.DISPLAY_NAME; desc = true; break;
	    default: break;
	    }
	    final PictureCollection pictures = orderBy == null ? create(context, path) : create(context, path, orderBy, false);
	    final int count = pictures.count();
	    String result = "";
	    if (count > 0)
	    {
		if (sortorder == 0 || prevIndex == null)
		{
		    int index = (int)(Math.random() * count);
		    result = pictures.getPath(index);
		    // If the pick equals one of the last two paths, the next row (wrapping to 0) is taken
		    // instead, and that row is not checked again.
		    if (result.equals(_last_random_path0) || result.equals(_last_random_path1))
			result = pictures.getPath(++index < count ? index : 0);
		    _last_random_path1 = _last_random_path0;
		    _last_random_path0 = result;
		}
		else
		{
		    // An out-of-range index wraps to the other end, e.g. with 10 pictures, descending from
		    // 0 gives -1 and jumps to 9; prevIndex is updated in place so the caller keeps the
		    // position.
		    prevIndex.add(desc ? -1 : +1);
		    if (prevIndex.get() < 0 || prevIndex.get() >= count)
		    {
			prevIndex.set(desc ? count-1 : 0);
		    }
		    result = pictures.getPath(prevIndex.get());
		}
	    }
	    pictures.close();
	    return result;
	}
    }

    /**
     * Mutable float holder used as an out parameter; parse stores 0 for unparseable text instead
     * of throwing.
     */
    public static class floatRef
    {
	private float value;
	public void set(float value) { this.value = value; }
	public void add(float value) { this.value += value; }
	public void parse(String str) { try {value = Float.parseFloat(str);} catch(NumberFormatException e) {value = 0f;} }
	public float get() { return this.value; }
    }
    /**
     * Mutable int holder used as an out parameter; parse stores 0 for unparseable text instead of
     * throwing.
     */
    public static class intRef
    {
	private int value;
	public void set(int value) { this.value = value; }
	public void add(int value) { this.value += value; }
	public void parse(String str) { try {value = Integer.parseInt(str);} catch(NumberFormatException e) {value = 0;} }
	public int get() { return this.value; }
    }

    /**
     * Rounds up to a power of two by smearing the top bit downward: 5 becomes 4, then 7 after the
     * ORs, then 8; exact powers stay the same, e.g. 8 gives 8, and 0 gives 0.
     */
    public static int to_power_of_two(final int x) {
	int n = x - 1;
	n = n | (n >> 1);
	n = n | (n >> 2);
	n = n | (n >> 4);
	n = n | (n >> 8);
	n = n | (n >> 16);
	n = n + 1;
	return n;
    }
    /**
     * Takes the nearer of that power and its half, with ties going to the lower: 5 gives 4 (1 vs
     * 3), 7 gives 8 (3 vs 1) and 6 gives 4 (2 vs 2).
     */
    public static int to_power_of_two_checked(final int x) {
	int n0 = to_power_of_two(x);
	int n1 = n0/2;
	return x - n1 <= n0 - x ? n1 : n0;
    }
    /**
     * Gives defValue instead of throwing for unparseable text.
     */
    public static int tryParse(final String text, final int defValue)
    {
	try {return Integer.parseInt(text);} catch(NumberFormatException e) { }
	return defValue;
    }
    /**
     * Writes MD5 as hex with toHexString per byte and no zero padding, so a byte under 0x10 adds
     * one digit. Stored preference keys depend on this exact text, and changing the format makes
     * existing entries unreachable. Gives "" when MD5 is unavailable; getBytes uses the platform
     * default charset.
     */
    public static String hash(final String sz)
    {
	String result = "";
	try {
	    final MessageDigest digest = MessageDigest.getInstance("MD5");
	    digest.update(sz.getBytes());
	    final byte[] messageDigest = digest.digest();
	    final StringBuffer hexString = new StringBuffer();
	    for (int i=0; i < messageDigest.length; i++)
		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	    result = hexString.toString();
	} catch (final NoSuchAlgorithmException e) { }
	return result;
    }

    public static float distance(final float x0, final float y0, final float x1, final float y1)
    {
	return FloatMath.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
    }

    /**
     * Signed angle in radians between two vectors from the origin, as the asin of the cross
     * product over both lengths, so it stays within -pi/2..pi/2, e.g. (1,0) to (0,1) gives pi/2; a
     * zero-length vector makes the ratio NaN, and the result is then 0.
     */
    public static float angle(final float x0, final float y0, final float x1, final float y1)
    {
	final double r = ((double)(x0 * y1 - y0 * x1)) / (Math.sqrt(x0*x0 + y0*y0) * Math.sqrt(x1*x1 + y1*y1));
	final double v = Math.asin(r);
	return (float)(Double.isNaN(v) ? 0 : v);
    }

    /**
     * Brings degrees into 0..360 and snaps values within 2 degrees of 0, 90, 180 or 270 onto them,
     * e.g. 91.5 becomes 90 and -450 becomes 270.
     */
    public static float checkAngle(float v)
    {
	while (v < 0) v += 360;
	v %= 360;
	if (Math.abs(v) < 2) v = 0; else
	if (Math.abs(v - 90) < 2) v = 90; else
	if (Math.abs(v - 180) < 2) v = 180; else
	if (Math.abs(v - 270) < 2) v = 270;
	return v;
    }

    /**
     * Returns 0 for unparseable text, so a malformed adjustment field reads as no change instead
     * of rejecting the placement.
     */
    public static float tryParseFloat(final String text)
    {
	float result = 0f;
	try {result = Float.parseFloat(text);} catch(NumberFormatException e) {}
	return result;
    }

    /**
     * A single COUNT column, read by PictureCollection.count.
     */
    private static final String[] _query_fields_count = {"COUNT(" + Images.Media._ID + ")"};
    /**
     * _ID then DATA, the column order that getId and getPath rely on.
     */
    private static final String[] _query_fields_info = {Images.Media._ID, Images.Media.DATA};
}
