/*
 * Runs ActivityAdjust under Robolectric on a 1200 by 900 JPEG written before each test. It checks
 * what the screen stores through the shared preferences and the views' private fields. One test
 * goes from a long press on the settings row through a flip and a rotation to OK and a redrawn
 * thumbnail. Another pinches the picture and checks that it is brought back into the crop window.
 * A third checks that cancelling, or starting with no picture, stores nothing.
 */
package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import rom.burger.utilities.bitmap.ActivityAdjust;
import rom.burger.utilities.bitmap.CustomMenu;
import rom.burger.utilities.bitmap.Utilities;
import rom.livewallpaper.stubs.MediaProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.await;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.desktopX;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.field;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.thumbnail;

/**
 * Job 10: adjusting a desktop's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    /**
     * Opaque ARGB values; the same thumbnail spot is sampled for RED before the flip and for BLUE
     * after it.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /**
     * Read through Utils, the same store the app writes. Robolectric gives each test fresh
     * preferences, so the isEmpty checks see only what that test caused.
     */
    private final SharedPreferences prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
    private String path;

    @Before
    public void picture() throws Exception {
        // The picture is written before MediaProvider.setup is given external storage.
        path = WallpaperHost.picture(new File(Environment.getExternalStorageDirectory(), "Pictures"),
                "adjust.jpg", 1200, 900, RED, BLUE).getAbsolutePath();
        MediaProvider.setup(Environment.getExternalStorageDirectory());
    }

    private ActivityAdjust open(Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityAdjust activity = Robolectric.buildActivity(ActivityAdjust.class, intent).setup().get();
        View picture = ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
        // Drawing the picture view once onto a bitmap of its size runs its draw code before the
        // test reads its state.
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity;
    }

    private static Utilities.PictureCropParams crop(String settings) {
        Utilities.PictureCropParams crop = new Utilities.PictureCropParams();
        // Only the crop half of the stored settings is checked, so the draw params are parsed and
        // dropped.
        Utilities.parsePictureSettings(settings, crop, new Utilities.PictureDrawParams());
        return crop;
    }

    @Test
    public void longPressAdjustsTheDesktopsPictureAndOkStoresIt() throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        // Desktop 2's picture is stored before the wallpaper and settings start, so both can read
        // it.
        Utils.setPrefPicture(prefs, editor, 2, true, path);
        editor.commit();
        // the wallpaper runs, as it does on the phone while its settings are open
        WallpaperHost wallpaper = WallpaperHost.attach(false);
        // The settings screen starts with the media-images permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        View row = settings.getListView().getChildAt(0);
        // A quarter of the way across desktop 2's thumbnail, the unflipped picture shows red.
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 2, 0.25f), RED)));

        // a long press on desktop 2
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, desktopX(row, 2, 0.5f), 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The long press must start the adjust screen for a result; its intent is replayed here to
        // build that screen.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ActivityAdjust activity = open(request.intent);
        // the wallpaper measured the screen, whose size bounds the picture: it loads whole
        assertEquals(1200, ((Bitmap) field(activity, "_picture")).getWidth());

        ((CustomMenu) activity.findViewById(R.id.buttonMenu)).setSelection(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = activity.findViewById(R.id.valueBar);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        // The finger travels 200 px along the value bar, from 100 to 300.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));
        // The angle the test expects for those 200 px is 200 × 50 / 1080, about 9.26.
        float angle = 200 * 50f / 1080;

        activity.findViewById(R.id.buttonOk).performClick();
        // Storing may finish after the click, so the test waits for the landscape desktop key.
        assertTrue(await(() -> prefs.contains("FiveWallpapersPrefs_DSL_2")));
        // Both the desktop-2 key and the per-picture key, hashed from the path, must hold the
        // portrait flip and angle.
        for (String key : new String[] {"FiveWallpapersPrefs_DS_2", "FiveWallpapersPrefs_S_" + Utilities.hash(path)}) {
            Utilities.PictureCropParams portrait = crop(prefs.getString(key, ""));
            assertEquals(1, portrait.flipX);
            assertEquals(angle, portrait.angle, 0.01f);
        }
        // The landscape settings are stored too, but stay unflipped and unrotated, with a crop of
        // non-zero width.
        for (String key : new String[] {"FiveWallpapersPrefs_DSL_2", "FiveWallpapersPrefs_SL_" + Utilities.hash(path)}) {
            Utilities.PictureCropParams landscape = crop(prefs.getString(key, ""));
            assertEquals(0, landscape.flipX);
            assertEquals(0, landscape.angle, 0);
            assertTrue(landscape.bounds.width() > 0);
        }

        // the thumbnail redraws flipped
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // After the flip, the same spot shows blue.
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 2, 0.25f), BLUE)));
        // Stops the wallpaper attached at the start.
        wallpaper.close();
    }

    /** The picture's box in the view, and the crop window, as the adjust screen holds them. */
    private static RectF[] boxAndWindow(ActivityAdjust activity) throws Exception {
        // The crop view is the container's first child. Its private matrix maps the picture's full
        // rectangle into view coordinates, and rectW is the crop window.
        Object portrait = field(((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0), "_portrait");
        Bitmap picture = (Bitmap) field(activity, "_picture");
        RectF box = new RectF(0, 0, picture.getWidth(), picture.getHeight());
        ((Matrix) field(portrait, "matrix")).mapRect(box);
        return new RectF[] {box, (RectF) field(portrait, "rectW")};
    }

    @Test
    public void pinchingThePictureSmallFillsTheWindowAgain() throws Exception {
        // Started directly with the extras the settings screen would send, for desktop 2.
        ActivityAdjust activity = open(new Intent(RuntimeEnvironment.getApplication(), ActivityAdjust.class)
                .putExtra("picture-path", path).putExtra("screen-number", 2));
        View picture = ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
        // two fingers, right of the window's centre, closing to a seventh of their distance
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The two fingers start 700 px apart, on y 800.
        at[0].x = 300;
        at[1].x = 1000;
        at[0].y = at[1].y = 800;
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger comes down as pointer index 1, shifted into the action's index bits.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer 0 moves to 900, leaving the fingers 100 px apart, a seventh of 700; no up event
        // is sent.
        at[0].x = 900;
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));

        // scaled back up to fill the window's width, and moved back inside it
        RectF[] boxAndWindow = boxAndWindow(activity);
        RectF window = new RectF(boxAndWindow[1]);
        // A pixel of slack on each side absorbs float rounding in the mapped box.
        window.inset(-1, -1);
        // When the check fails, the message prints both rectangles.
        assertTrue(boxAndWindow[0] + " in " + window, window.contains(boxAndWindow[0]));
    }

    @Test
    public void cancelOrNoPictureStoresNothing() {
        ActivityAdjust activity = open(new Intent(RuntimeEnvironment.getApplication(), ActivityAdjust.class)
                .putExtra("picture-path", path).putExtra("screen-number", 2));
        // Cancel must give RESULT_CANCELED and store nothing.
        activity.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(prefs.getAll().isEmpty());

        // started with no picture: the flip in the menu and OK change nothing
        ActivityAdjust empty = open(new Intent(RuntimeEnvironment.getApplication(), ActivityAdjust.class)
                .putExtra("picture-path", "").putExtra("screen-number", 2));
        ((CustomMenu) empty.findViewById(R.id.buttonMenu)).setSelection(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no picture, OK still cancels and finishes the screen, and the store stays empty.
        empty.findViewById(R.id.buttonOk).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());
        assertTrue(prefs.getAll().isEmpty());
    }
}
