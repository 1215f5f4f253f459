/*
 * Static helpers that turn image files, content URIs or palette color strings into wallpaper
 * bitmaps, and that read and write the SharedPreferences entries steering that work.
 * loadDesktopBitmap is the main path: it reads EXIF orientation and bounds, takes crop and color
 * settings from per-desktop entries, then per-image entries, then a computed default, decodes with
 * a sample size bounded by the screen dimensions, and draws through one Matrix and a ColorMatrix
 * filter. The screen dimensions are static state set once by prepare; until it runs, the sampling
 * budgets use the 768 by 1024 defaults and smallScreen stays false. Crop settings are stored as
 * comma-separated strings that parsePictureSettings turns into PictureCropParams and
 * PictureDrawParams.
 */
package rom.burger.utilities.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("WeakerAccess")
public final class Utilities {
    /**
     * Several failure paths return this one static instance, so it is shared by all of them;
     * recycling it would break every later failure result.
     */
    private final static Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    /**
     * Shorter and longer display side in pixels, overwritten by prepare; both feed the pixel
     * budgets of loadDesktopBitmap and loadSampleBitmap.
     */
    private static int SCREEN_MIN_DIMENSION = 768;
    private static int SCREEN_MAX_DIMENSION = 1024;
    private static boolean smallScreen;
    /**
     * Guards prepare so the display is measured once per process; nothing resets it.
     */
    private static boolean measured = false;

    /**
     * Preference key and key prefixes; per-desktop keys append the desktop number and, for set
     * numbers above 1, "#" plus the set, while per-picture settings keys append hash(image).
     */
    public static final String _prefs = "FiveWallpapersPrefs";
    public static final String _prefs_desktops = "FiveWallpapersPrefs_Desktops";
    public static final String _prefs_set = "FiveWallpapersPrefs_Set";
    public static final String _prefs_auto = "FiveWallpapersPrefs_Auto";
    public static final String _prefs_quality = "FiveWallpapersPrefs_Quality";
    public static final String _prefs_picture_prefix = "FiveWallpapersPrefs_Picture_";
    public static final String _prefs_picture_landscape_prefix = "FiveWallpapersPrefs_Picture_LAND_";
    public static final String _prefs_settings_portrait_prefix = "FiveWallpapersPrefs_S_";
    public static final String _prefs_settings_landscape_prefix = "FiveWallpapersPrefs_SL_";
    public static final String _prefs_screen_portrait_prefix = "FiveWallpapersPrefs_DS_";
    public static final String _prefs_screen_landscape_prefix = "FiveWallpapersPrefs_DSL_";
    public static final String _prefs_position = "FiveWallpapersPrefs_Position";

    private Utilities() {
    }

    /**
     * Returns the MD5 digest of the input's bytes, in the platform default charset, as lowercase
     * hex; the per-picture settings keys are built from this exact output, so changing its format
     * makes stored settings unreachable.
     */
    public static String hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                // Each byte goes through Integer.toHexString without padding, so a byte such as
                // 0x0a adds the single character "a" and the result can be shorter than 32
                // characters.
                int i = b & 0xFF;
                result.append(Integer.toHexString(i));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider the result is empty, which would give every image the same
            // settings key.
            return "";
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so both
     * read as 0, the same as a stored "0".
     */
    public static int tryParseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for text Float.parseFloat rejects; callers must pass non-null text, because
     * Float.parseFloat throws NullPointerException for null, which this catch does not cover.
     */
    public static float tryParseFloat(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when external storage is mounted read-write or read-only; the first comparison ignores
     * case, the second does not.
     */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ||
                state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            return true;
        return false;
    }

    /**
     * Writes the display size into the caller's Point; getRealSize includes system decoration
     * areas, while the deprecated width and height used on platforms lacking it may report a
     * smaller area.
     */
    public static void getScreenSize(Context context, Point size) {
        @SuppressWarnings("ConstantConditions") Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            display.getRealSize(size);
        } catch (NoSuchMethodError e) {
            //noinspection deprecation
            size.x = display.getWidth();
            //noinspection deprecation
            size.y = display.getHeight();
        }
    }

    /**
     * True for the large and xlarge screen-layout size classes, since the masked size value grows
     * with screen size.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float distance(PointF a, PointF b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Returns, in radians from -π/2 to π/2, the signed angle from vector a1-a2 to vector b1-b2:
     * their 2D cross product divided by both lengths is its sine. Example: a1-a2 = (1,0) and b1-b2
     * = (0,1) give 1 / (1*1), so asin returns π/2; swapping the vectors gives -π/2. Because only
     * the sine is used, 30 and 150 degrees both come back as π/6.
     */
    public static float angle(PointF a1, PointF a2, PointF b1, PointF b2) {
        // asin((a1.x-a2.x)*(b1.y-b2.y)-(a1.y-a2.y)*(b1.x-b2.x))/(sqrt((a1.x-a2.x)*(a1.x-a2.x)+(a1.y-a2.y)*(a1.y-a2.y))*sqrt((b1.x-b2.x)*(b1.x-b2.x)+(b1.y-b2.y)*(b1.y-b2.y)))
        float angle = 0.0f;
        double arg1 = (a1.x - a2.x) * (b1.y - b2.y) - (a1.y - a2.y) * (b1.x - b2.x);
        double arg2 = Math.sqrt((a1.x - a2.x) * (a1.x - a2.x) + (a1.y - a2.y) * (a1.y - a2.y)) * Math.sqrt((b1.x - b2.x) * (b1.x - b2.x) + (b1.y - b2.y) * (b1.y - b2.y));
        angle = (float) Math.asin(arg1 / arg2);
        // A zero-length vector makes 0/0, and rounding can push the ratio just past ±1; asin gives
        // NaN in both cases, reported as 0.
        if (Double.isNaN(angle))
            angle = 0.0f;
        return angle;
    }

    /**
     * It measures on the first call only, so later calls are ignored.
     */
    public static void prepare(Context context) {
        if (measured)
            return;
        measured = true;
        Point size = new Point();
        getScreenSize(context, size);
        // Taking max and min makes the values independent of the orientation at measuring time:
        // 1080x1920 and 1920x1080 both store 1920 and 1080.
        SCREEN_MAX_DIMENSION = Math.max(size.x, size.y);
        SCREEN_MIN_DIMENSION = Math.min(size.x, size.y);
        // A longer side under 500 px, such as 320x480, counts as a small screen.
        smallScreen = SCREEN_MAX_DIMENSION < 500;
    }

    /**
     * Maximum horizontal parallax shift in pixels: 18 dp on large screens, otherwise 6 dp on small
     * screens and 12 dp elsewhere, converted with the display density, so 12 dp at density 2.0
     * gives 24. smallScreen is set only by prepare, so before it runs a small phone still gets 12
     * dp.
     */
    public static int getParallaxMaxXShift(Context context) {
        return (int) (((isTablet(context) ? 18 : (smallScreen ? 6 : 12))) * dpToPixels(context, 1));
    }

    /**
     * Builds a throwaway TextView to read the theme's default text size in pixels, then scales it
     * by 1.2 on tablets and 0.9 elsewhere; the Context must be able to construct views.
     */
    public static float getDefaultTextSize(Context context) {
        TextView text = new TextView(context);
        return text.getTextSize() * (isTablet(context) ? 1.2f : 0.9f);
    }

    public static float dpToPixels(Context context, float dips) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics());
    }

    /**
     * Reads the EXIF orientation tag through the content resolver, returning ORIENTATION_UNDEFINED
     * when opening or parsing fails; the Uri.EMPTY check compares references, so only that exact
     * instance is skipped.
     */
    public static int decodeOrientation(Context context, Uri uri) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        if (uri != Uri.EMPTY) {
            ContentResolver cr = context.getContentResolver();
            // try-with-resources closes the stream after ExifInterface has read it, even when
            // parsing throws.
            try (InputStream input = cr.openInputStream(uri)) {
                ExifInterface exif = new ExifInterface(input);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return orientation;
    }

    /**
     * Decodes the content at uri with the caller's options; with inJustDecodeBounds set it returns
     * null and only fills options.outWidth and outHeight, which is how callers measure before
     * choosing inSampleSize. Exceptions are logged and give null, but Errors such as
     * OutOfMemoryError reach the caller.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (uri != Uri.EMPTY) {
            ContentResolver cr = context.getContentResolver();
            try (InputStream input = cr.openInputStream(uri)) {
                // The new Rect only receives the padding BitmapFactory reports; nothing reads it
                // afterwards.
                bitmap = BitmapFactory.decodeStream(input, new Rect(), options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Smallest power of two that brings minDim to at most required by repeated halving: 1000 and
     * 200 go 1000→500→250→125, giving 8. The decoded edge may end below required; loadThumbnail
     * scales it back up. A minDim of zero or less returns 1.
     */
    private static int sampleSize(int minDim, int required) {
        int sampleSize = 1;
        while (minDim > required) {
            minDim /= 2;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Produces a targetSize square thumbnail: a palette color gives a 1x1 bitmap, otherwise the
     * EXIF embedded thumbnail is used when present, otherwise the file is decoded through
     * Storage's URI with EXIF rotation; the center square is then cut out and scaled. The incoming
     * uri is never read, because the fallback computes its own. Returns null when nothing decodes,
     * and EMPTY_BITMAP only when a decode step throws.
     */
    public static Bitmap loadThumbnail(Context context, String image, Uri uri, int targetSize) {
        if (DirectoryPalette.isColor(image)) {
            int color = DirectoryPalette.getColor(image);
            Bitmap thumb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            thumb.setPixel(0, 0, color);
            return thumb;
        }
        Bitmap thumbnail = null;
        try {
            // Here image is treated as a file path; any exception leaves thumbnail null and falls
            // through to the full decode below.
            ExifInterface exif = new ExifInterface(image);
            if (exif.hasThumbnail()) {
                byte[] buffer = exif.getThumbnail();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Two-pass decode: the bounds pass measures the embedded JPEG so the second pass
                // can subsample it.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                options.inJustDecodeBounds = false;
                int minEdgeSize = Math.min(options.outWidth, options.outHeight);
                options.inSampleSize = sampleSize(minEdgeSize, targetSize);
                thumbnail = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the fallback path adds rotation to this matrix, so an embedded EXIF thumbnail is
        // used in its stored orientation.
        Matrix matrix = new Matrix();
        if (thumbnail == null) {
            uri = Storage.getUri(context, image);
            int orientation = Utilities.decodeOrientation(context, uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                decodeBitmap(context, uri, options);
            } catch (Exception e) {
                e.printStackTrace();
                return EMPTY_BITMAP;
            }
            // Rotation goes into the matrix that createBitmap applies below, so the cropped square
            // comes out upright; other orientation values, including the mirrored ones, get no
            // rotation.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                matrix.postRotate(270);
            options.inJustDecodeBounds = false;
            int minEdgeSize = Math.min(options.outWidth, options.outHeight);
            options.inSampleSize = sampleSize(minEdgeSize, targetSize);
            try {
                thumbnail = decodeBitmap(context, uri, options);
            } catch (Exception e) {
                e.printStackTrace();
                return EMPTY_BITMAP;
            }
        }
        Bitmap ret = null;
        if (thumbnail != null) {
            int width = thumbnail.getWidth();
            int height = thumbnail.getHeight();
            // The center square's side is the shorter edge. Example: 400x300 with targetSize 96
            // gives edge 300, offset (50, 0) and scale 0.32, so a 96x96 result; rotating a square
            // keeps it square.
            int edge = Math.min(width, height);
            float size = targetSize * 1.0f;
            float scale = size / (edge * 1.0f);
            matrix.postScale(scale, scale);
            ret = Bitmap.createBitmap(thumbnail,
                    (width - edge) / 2,
                    (height - edge) / 2,
                    edge,
                    edge,
                    matrix,
                    true);
            // createBitmap can return its source itself when the region and matrix change nothing,
            // so the source is recycled only when a new bitmap came back.
            if (thumbnail != ret)
                thumbnail.recycle();
        }
        return ret;
    }

    /**
     * desktop below 0 skips per-desktop settings, fullSize false halves the output, and filter 1
     * blurs or 2 sharpens by filterAmount when Filters is loaded. A palette color returns 1x1
     * whatever the size, null prefs returns EMPTY_BITMAP, and an undecodable image returns null.
     */
    public static Bitmap loadDesktopBitmap(Context context, SharedPreferences prefs, int desktop, String image, int width, int height, boolean fullSize, int filter, float filterAmount) {
        if (DirectoryPalette.isColor(image)) {
            int color = DirectoryPalette.getColor(image);
            Bitmap ret = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            ret.setPixel(0, 0, color);
            return ret;
        }
        if (prefs == null)
            return EMPTY_BITMAP;

        Uri uri = Storage.getUri(context, image);
        int orientation = decodeOrientation(context, uri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            decodeBitmap(context, uri, options);
        } catch (Exception e) {
            e.printStackTrace();
            return EMPTY_BITMAP;
        }
        int iwidth = options.outWidth;
        int iheight = options.outHeight;

        // EXIF 90 and 270 mean the stored pixels lie sideways, so width and height are swapped to
        // describe the upright image that crop settings refer to.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            int temp = iheight;
            iheight = iwidth;
            iwidth = temp;
        }

        // A taller-than-wide target selects the portrait set of stored settings, otherwise the
        // landscape set.
        boolean portLand = height > width;

        PictureCropParams cropSettings = new PictureCropParams();
        PictureDrawParams drawSettings = new PictureDrawParams();

        // Lookup order: this desktop's own settings, then settings saved for this image, then a
        // default rect from the position preference. The default path leaves drawSettings at zero,
        // which getColorFilter treats as no change.
        if (desktop < 0 || !getScreenSettings(prefs, desktop, portLand, cropSettings, drawSettings))
            if (!getPictureSettings(prefs, image, portLand, cropSettings, drawSettings)) {
                float imageAspectRatio = iwidth * 1.0f / iheight;
                float screenAspectRatio = width * 1.0f / height;
                Utilities.getDefaultRect(prefs, cropSettings, imageAspectRatio, screenAspectRatio);
            }

        // Halving after the crop lookup keeps the aspect ratio apart from odd-pixel rounding, and
        // the crop bounds are fractions, so they still apply.
        if (!fullSize) {
            width /= 2;
            height /= 2;
        }

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;

        // The budget is eight screens' pixels: with the 768x1024 defaults it is 6,291,456, so a
        // 4000x3000 image (12,000,000) decodes at inSampleSize 2, about 2000x1500.
        int xBias = SCREEN_MIN_DIMENSION * 8;
        int maxSizeSquared = xBias * SCREEN_MAX_DIMENSION;
        while (iwidth * iheight > maxSizeSquared) {
            options.inSampleSize *= 2;
            iwidth /= 2;
            iheight /= 2;
        }

        // An OutOfMemoryError or a null result from the first decode leads to one retry at half
        // the resolution.
        Bitmap stock = null;
        try {
            stock = decodeBitmap(context, uri, options);
        } catch (OutOfMemoryError e) {
        }
        if (stock == null) {
            options.inSampleSize *= 2;
            stock = decodeBitmap(context, uri, options);
        }

        Bitmap bitmap = null;
        if (stock != null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int actual_width = stock.getWidth();
            int actual_height = stock.getHeight();
            // stock is still in stored orientation, so its sides are swapped to upright sizes for
            // the crop math.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int temp = actual_height;
                actual_height = actual_width;
                actual_width = temp;
            }
            // Crop bounds are fractions of the upright image, with values outside 0..1 adding
            // margins. scaleX and scaleY are the pixel size the whole image needs for the crop to
            // fill the output; whichever is too small for the source aspect is raised, so the
            // image is never distorted and the crop covers the output on both axes.
            float sourceAspectRatio = actual_width * 1.0f / actual_height;
            float scaleX = bitmap.getWidth() / cropSettings.bounds.width();
            float scaleY = bitmap.getHeight() / cropSettings.bounds.height();
            if (scaleX / scaleY > sourceAspectRatio) {
                scaleY = scaleX / sourceAspectRatio;
            } else {
                scaleX = scaleY * sourceAspectRatio;
            }
            // realDesired is where the whole upright image lands in output pixels. Example:
            // 1080x1920 output, 4000x3000 image, default fill bounds (0.2890625, 0, 0.7109375, 1):
            // scaleX 2560 and scaleY 1920 already match 4:3, so the image spans x -740 to 1820 and
            // y 0 to 1920.
            RectF realDesired = new RectF();
            realDesired.left = -cropSettings.bounds.left * scaleX;
            realDesired.right = realDesired.left + scaleX;
            realDesired.top = -cropSettings.bounds.top * scaleY;
            realDesired.bottom = realDesired.top + scaleY;
            RectF sourceRect = new RectF(0, 0, actual_width, actual_height);

            // Steps on stock pixels, in order: EXIF rotation plus a translate back into positive
            // upright coordinates, mirroring about the upright center, scaling the upright size to
            // realDesired, moving to its origin, then the crop angle in degrees about the output
            // center. Each post call applies after the previous ones, so reordering changes the
            // result.
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                // Rotating 90 degrees maps (x,y) to (-y,x), covering x from -actual_width to 0 in
                // upright sizes, hence the translate by actual_width.
                matrix.postRotate(90);
                matrix.postTranslate(actual_width, 0);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                matrix.postTranslate(actual_width, actual_height);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // Rotating -90 degrees maps (x,y) to (y,-x), covering y from -actual_height to 0,
                // hence the translate by actual_height.
                matrix.postRotate(-90);
                matrix.postTranslate(0, actual_height);
            }
            matrix.postScale(cropSettings.flipX != 0 ? -1 : 1, cropSettings.flipY != 0 ? -1 : 1, actual_width / 2.0f, actual_height / 2.0f);
            matrix.postScale(realDesired.width() / sourceRect.width(), realDesired.height() / sourceRect.height());
            matrix.postTranslate(realDesired.left, realDesired.top);
            matrix.postRotate(cropSettings.angle, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            Canvas canvas = new Canvas(bitmap);
            // The background is taken from stock's edge samples or black or white, chosen by
            // cropSettings.background, and painted first so margins of a fitted crop and corners
            // exposed by the angle show it; it must be read before stock is recycled.
            paint.setColor(Utilities.getBackgroundColor(stock, cropSettings.background));
            canvas.drawRect(0, 0, width, height, paint);
            // The color filter is set after drawRect, so it tints only the image and not the
            // background fill.
            paint.setColorFilter(Utilities.getColorFilter(drawSettings.brightness, drawSettings.contrast, drawSettings.saturation, drawSettings.balance));
            canvas.drawBitmap(stock, matrix, paint);
            stock.recycle();
            // No density, so the bitmap is drawn without density scaling.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
        }

        // Filters works in place on the finished bitmap; when it is not loaded, or filter is any
        // other value, the bitmap is returned unfiltered.
        if (bitmap != null && Filters.isLoaded()) {
            if (filter == 1)
                Filters.blur(bitmap, filterAmount);
            else if (filter == 2)
                Filters.sharpen(bitmap, filterAmount);
        }

        return bitmap;
    }

    /**
     * Decodes a file path at about one screen's pixels and turns it upright by EXIF; the width and
     * height arguments are overwritten with the decoded size. Decode failures return EMPTY_BITMAP.
     */
    public static Bitmap loadSampleBitmap(String image, int width, int height) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exif = new ExifInterface(image);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception ignored) {
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(image, options);
        } catch (Exception e) {
            e.printStackTrace();
            return EMPTY_BITMAP;
        }

        int iwidth = options.outWidth;
        int iheight = options.outHeight;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Budget of one screen: with the 768x1024 defaults it is 786,432 pixels, so 4000x3000
        // needs inSampleSize 4, giving 1000x750.
        int maxSizeSquared = SCREEN_MIN_DIMENSION * SCREEN_MAX_DIMENSION;
        while (iwidth * iheight > maxSizeSquared) {
            options.inSampleSize *= 2;
            iwidth /= 2;
            iheight /= 2;
        }

        Bitmap stock = null;
        try {
            stock = BitmapFactory.decodeFile(image, options);
        } catch (OutOfMemoryError e) {
        }
        if (stock == null) {
            options.inSampleSize *= 2;
            stock = BitmapFactory.decodeFile(image, options);
        }

        Bitmap bitmap = EMPTY_BITMAP;
        if (stock != null) {
            int actual_width = stock.getWidth();
            int actual_height = stock.getHeight();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                width = actual_height;
                height = actual_width;
            } else {
                width = actual_width;
                height = actual_height;
            }

            Matrix matrix = new Matrix();
            // Unlike loadDesktopBitmap, actual_width and actual_height are the stored sizes here,
            // so the 90-degree translate uses actual_height.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                matrix.postTranslate(actual_height, 0);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                matrix.postTranslate(actual_width, actual_height);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(-90);
                matrix.postTranslate(0, actual_width);
            }
            // Since width and height were just set from the decoded size, both branches give
            // factors of 1.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation == ExifInterface.ORIENTATION_ROTATE_270)
                matrix.postScale(width * 1.0f / actual_height, height * 1.0f / actual_width);
            else
                matrix.postScale(width * 1.0f / actual_width, height * 1.0f / actual_height);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(stock, matrix, paint);

            stock.recycle();

            bitmap.setDensity(Bitmap.DENSITY_NONE);
        }

        return bitmap;
    }

    /**
     * These values are stored as strings; Integer.parseInt throws NumberFormatException if a
     * stored value is not numeric. Defaults: set 1, desktop count 5, the rest 0.
     */
    public static int getPrefSet(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(Utilities._prefs_set, "1"));
    }

    public static int getPrefDesktopCount(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(Utilities._prefs_desktops, "5"));
    }

    public static int getPrefAutoUpdate(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(Utilities._prefs_auto, "0"));
    }

    public static int getPrefQuality(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(Utilities._prefs_quality, "0"));
    }

    /**
     * Returns false for every input, so getPrefPicture reads only the portrait picture keys.
     */
    public static boolean getPrefPortLand(SharedPreferences prefs) {
        return false;
    }

    public static int getPrefPosition(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(Utilities._prefs_position, "0"));
    }

    /**
     * Reads _prefs_picture_prefix plus the desktop, adding "#" and the set for sets above 1:
     * desktop 2 in set 3 reads prefix + "2#3", while set 1 or lower reads prefix + "2". A missing
     * entry gives "/".
     */
    public static String getPrefPicture(SharedPreferences prefs, int desktop, boolean portrait) {
        String imageKey = Utilities._prefs_picture_prefix;
        String defValue = "/";
        int set = Utilities.getPrefSet(prefs);
        if (Utilities.getPrefPortLand(prefs) && !portrait)
            imageKey = Utilities._prefs_picture_landscape_prefix;
        String ret = "";
        if (set <= 1)
            ret = prefs.getString(imageKey + Integer.toString(desktop), defValue);
        else
            ret = prefs.getString(imageKey + Integer.toString(desktop) + "#" + Integer.toString(set), defValue);
        return ret;
    }

    /**
     * Per-image settings are keyed by orientation prefix and hash(image), so every desktop showing
     * the same path shares them; a missing entry gives "".
     */
    public static String getPrefPictureSettings(SharedPreferences prefs, String image, boolean portrait) {
        String hash = Utilities.hash(image);
        if (portrait)
            return prefs.getString(Utilities._prefs_settings_portrait_prefix + hash, "");
        return prefs.getString(Utilities._prefs_settings_landscape_prefix + hash, "");
    }

    public static void setPrefPictureSettings(SharedPreferences.Editor editor, String image, String settings, boolean portrait) {
        String hash = Utilities.hash(image);
        if (portrait)
            editor.putString(Utilities._prefs_settings_portrait_prefix + hash, settings);
        else
            editor.putString(Utilities._prefs_settings_landscape_prefix + hash, settings);
    }

    /**
     * Per-desktop keys follow the same set-suffix rule as getPrefPicture, so each set keeps its
     * own crop per desktop.
     */
    public static String getPrefScreenSettings(SharedPreferences prefs, int desktop, boolean portrait) {
        String ret = "";
        int set = Utilities.getPrefSet(prefs);
        if (set <= 1) {
            if (portrait)
                ret = prefs.getString(Utilities._prefs_screen_portrait_prefix + desktop, "");
            else
                ret = prefs.getString(Utilities._prefs_screen_landscape_prefix + desktop, "");
        } else {
            if (portrait)
                ret = prefs.getString(Utilities._prefs_screen_portrait_prefix + desktop + "#" + set, "");
            else
                ret = prefs.getString(Utilities._prefs_screen_landscape_prefix + desktop + "#" + set, "");
        }
        return ret;
    }

    /**
     * The set number is read from prefs, not the editor, so a set change pending in the same
     * editor is not seen and the key targets the committed set.
     */
    public static void setPrefScreenSettings(SharedPreferences prefs, SharedPreferences.Editor editor, int desktop, String settings, boolean portrait) {
        int set = Utilities.getPrefSet(prefs);
        if (set <= 1) {
            if (portrait)
                editor.putString(Utilities._prefs_screen_portrait_prefix + desktop, settings);
            else
                editor.putString(Utilities._prefs_screen_landscape_prefix + desktop, settings);
        } else {
            if (portrait)
                editor.putString(Utilities._prefs_screen_portrait_prefix + desktop + "#" + set, settings);
            else
                editor.putString(Utilities._prefs_screen_landscape_prefix + desktop + "#" + set, settings);
        }
    }

    /**
     * bounds are left, top, right, bottom as fractions of the upright image; angle is in degrees;
     * background is an index 0 to 9 into getBackgroundColor's samples; a nonzero flip mirrors that
     * axis.
     */
    public static class PictureCropParams {
        public RectF bounds = new RectF();
        public float angle = 0;
        public int background = 0;
        public int flipX = 0;
        public int flipY = 0;
    }

    /**
     * brightness, contrast, saturation and balance feed getColorFilter, where 0 leaves colors
     * unchanged.
     */
    public static class PictureDrawParams {
        public float filter = 0;
        public float brightness = 0;
        public float contrast = 0;
        public float saturation = 0;
        public float balance = 0;
    }

    /**
     * Format:
     * left,top,right,bottom,background,angle,brightness,contrast,saturation,balance,filter,flipX,flipY.
     * With fewer than four fields both objects are untouched; absent trailing fields are reset to
     * 0 so reused objects keep no stale values. "0.1,0,0.9,1,8" gives those bounds, background 8
     * and zeros elsewhere.
     */
    public static void parsePictureSettings(String settings, PictureCropParams cropParams, PictureDrawParams drawParams) {
        String[] chunks = settings.split(",");
        if (chunks.length >= 4) {
            try {
                // All four bounds are parsed before set runs, so a malformed bound jumps to the
                // catch with both objects unchanged; later fields go through tryParse and become 0
                // when malformed.
                cropParams.bounds.set(Float.parseFloat(chunks[0]),
                        Float.parseFloat(chunks[1]),
                        Float.parseFloat(chunks[2]),
                        Float.parseFloat(chunks[3]));
                if (chunks.length > 4)
                    cropParams.background = Utilities.tryParseInt(chunks[4]);
                else
                    cropParams.background = 0;

                if (chunks.length > 5)
                    cropParams.angle = Utilities.tryParseFloat(chunks[5]);
                else
                    cropParams.angle = 0;

                if (chunks.length > 6)
                    drawParams.brightness = Utilities.tryParseFloat(chunks[6]);
                else
                    drawParams.brightness = 0;

                if (chunks.length > 7)
                    drawParams.contrast = Utilities.tryParseFloat(chunks[7]);
                else
                    drawParams.contrast = 0;

                if (chunks.length > 8)
                    drawParams.saturation = Utilities.tryParseFloat(chunks[8]);
                else
                    drawParams.saturation = 0;

                if (chunks.length > 9)
                    drawParams.balance = Utilities.tryParseFloat(chunks[9]);
                else
                    drawParams.balance = 0;

                if (chunks.length > 10)
                    drawParams.filter = Utilities.tryParseFloat(chunks[10]);
                else
                    drawParams.filter = 0;

                if (chunks.length > 11)
                    cropParams.flipX = Utilities.tryParseInt(chunks[11]);
                else
                    cropParams.flipX = 0;

                if (chunks.length > 12)
                    cropParams.flipY = Utilities.tryParseInt(chunks[12]);
                else
                    cropParams.flipY = 0;

            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * True whenever a non-empty string is stored, even if parsing changed nothing, so
     * loadDesktopBitmap then skips the default rect.
     */
    public static boolean getPictureSettings(SharedPreferences prefs, String image, boolean portrait, PictureCropParams cropParams, PictureDrawParams drawParams) {
        String settings = Utilities.getPrefPictureSettings(prefs, image, portrait);
        if (settings.length() > 0) {
            parsePictureSettings(settings, cropParams, drawParams);
            return true;
        }
        return false;
    }

    public static boolean getScreenSettings(SharedPreferences prefs, int desktop, boolean portrait, PictureCropParams cropParams, PictureDrawParams drawParams) {
        String settings = Utilities.getPrefScreenSettings(prefs, desktop, portrait);
        if (settings.length() > 0) {
            parsePictureSettings(settings, cropParams, drawParams);
            return true;
        }
        return false;
    }

    /**
     * Position 0 fills by cropping; any other value fits the whole image. Positions 1 and 2 pick
     * background index 8 (black) or 9 (white), 3 picks a random index 0 to 9 on each call, and
     * other values keep the existing background.
     */
    public static void getDefaultRect(SharedPreferences prefs, PictureCropParams cropSettings, float imageAspectRatio, float screenAspectRatio) {
        int pos = Utilities.getPrefPosition(prefs);
        boolean fill = pos == 0;
        if (pos == 1)
            cropSettings.background = 8;
        else if (pos == 2)
            cropSettings.background = 9;
        else if (pos == 3)
            cropSettings.background = (int) (Math.random() * 10);
        // aspect above 1 means the image is relatively wider than the screen. Example, a square
        // image on a 1:2 portrait screen (aspect 2): fill gives (0.25, 0, 0.75, 1), cutting a
        // quarter from each side; fit gives (0, -0.5, 1, 1.5), so the image spans the width and
        // half the height with background above and below.
        float aspect = imageAspectRatio / screenAspectRatio;
        if ((aspect > 1 && fill) || (aspect < 1 && !fill)) {
            float ratio = (screenAspectRatio / imageAspectRatio);
            cropSettings.bounds.set(0.5f - ratio / 2, 0, 0.5f + ratio / 2, 1);
        } else {
            cropSettings.bounds.set(0, 0.5f - aspect / 2, 1, 0.5f + aspect / 2);
        }
    }

    /**
     * Writes the upright pixel size of the file into size using a bounds-only decode, so no pixel
     * memory is allocated; only IOException from the EXIF read is caught.
     */
    public static void getBitmapSize(String image, PointF size) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exif = new ExifInterface(image);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, options);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270)
            size.set(options.outHeight, options.outWidth);
        else
            size.set(options.outWidth, options.outHeight);
    }

    /**
     * Builds one matrix applying color balance, then saturation, then contrast, then brightness,
     * since each postConcat runs after the earlier ones. Balance scales all three channels by gb
     * and offsets red by r, green by |r|/6 and blue by -r: 0.6 gives gb 0.9, red +45, green +7.5,
     * blue -45.
     */
    public static ColorMatrixColorFilter getColorFilter(float brightness, float contrast, float saturation, float colorBalance) {
        ColorMatrix cm = new ColorMatrix();

        // Negative saturation weakens the balance tint: -0.5 halves it and -1 cancels it.
        if (saturation < 0)
            colorBalance *= saturation + 1;

        float gb = 1.0f - Math.abs(colorBalance) / 6.0f;
        float r = colorBalance * 75;

        cm.postConcat(new ColorMatrix(new float[]{
                gb, 0, 0, 0, r,
                0, gb, 0, 0, Math.abs(r / 6.0f),
                0, 0, gb, 0, -r,
                0, 0, 0, 1f, 0f
        }));

        ColorMatrix cm_saturation = new ColorMatrix();
        cm_saturation.setSaturation(1.0f + saturation);
        cm.postConcat(cm_saturation);

        // Contrast scales channels by 1 + 0.6c and the translate keeps mid-grey 127.5 fixed: c = 1
        // gives 1.6 and -76.5, and 127.5 * 1.6 - 76.5 = 127.5. An identity scale adds no matrix.
        float scale = 0.6f * contrast + 1.0f;
        if (scale != 1) {
            float translate = (-.5f * scale + .5f) * 255.f;
            cm.postConcat(new ColorMatrix(new float[]{
                    scale, 0, 0, 0, translate,
                    0, scale, 0, 0, translate,
                    0, 0, scale, 0, translate,
                    0, 0, 0, 1f, 0f
            }));
        }

        // Brightness adds 100 channel units per unit, so 0.5 adds 50 to red, green and blue.
        float br = brightness * 100.0f;
        if (br != 0) {
            cm.postConcat(new ColorMatrix(new float[]{
                    1, 0, 0, 0, br,
                    0, 1, 0, 0, br,
                    0, 0, 1, 0, br,
                    0, 0, 0, 1f, 0f
            }));
        }

        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Similar means every RGB channel differs by at most 4; alpha is ignored.
     */
    public static boolean isSimilarColor(int color1, int color2) {
        return Math.abs(Color.red(color1) - Color.red(color2)) < 5 &&
                Math.abs(Color.green(color1) - Color.green(color2)) < 5 &&
                Math.abs(Color.blue(color1) - Color.blue(color2)) < 5;
    }

    /**
     * Chooses a fill color from eight edge samples of the bitmap plus black and white, starting at
     * the given index; the result is always opaque, and a null bitmap gives black.
     */
    public static int getBackgroundColor(Bitmap bitmap, int background) {
        if (bitmap != null) {
            int[] borders = new int[]{
                    bitmap.getPixel(0, 0), // top-left
                    bitmap.getPixel(bitmap.getWidth() / 2, 0), // top-middle
                    bitmap.getPixel(bitmap.getWidth() - 1, 0), // top-right
                    bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() / 2), // middle-right
                    bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1), // bottom-right
                    bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 1), // bottom-middle
                    bitmap.getPixel(0, bitmap.getHeight() - 1), // bottom-left
                    bitmap.getPixel(0, bitmap.getHeight() / 2), // middle-left
                    Color.BLACK,
                    Color.WHITE
            };

            // The modulo keeps a non-negative index within 0..9 of the ten candidates. The walk
            // ends at the last sample of the run similar to the start: with background 0, if
            // top-middle matches top-left but top-right does not, top-middle is returned. No color
            // is similar to both black and white, so the loop stops before a full cycle.
            background %= 10;
            int ret = background;
            // advance while the next sample still matches the starting color
            int start = borders[ret];
            while (Utilities.isSimilarColor(start, borders[ret < 9 ? ret + 1 : 0])) {
                ret += ret < 9 ? 1 : -ret;
            }
            background = borders[ret];

            // Alpha is forced to opaque because edge samples may be transparent.
            return background | 0xff000000;
        }
        return Color.BLACK;
    }
}
