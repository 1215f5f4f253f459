/*
 * Runs the wallpaper service through WallpaperHost, which attaches an engine as the system does.
 * Before each test, JPEGs are written to external storage and indexed by MediaProvider. Loading
 * and drawing happen off the test thread, so checks poll through await or WallpaperHost.shown and
 * compare colours with tolerance. The renderer's and engine's private fields are read by
 * reflection.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;

import rom.burger.utilities.bitmap.Storage;
import rom.burger.utilities.bitmap.Utilities;
import rom.livewallpaper.stubs.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.await;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.field;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.picture;

/**
 * Jobs 1-7 and 11: the wallpaper service attached as the system attaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * This is the launcher's offset step for five pages: page n has offset n × 0.25, so offsets
     * run 0, 0.25, … 1.
     */
    private static final float FIVE_PAGES = 0.25f;
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, BLACK = 0xff000000;
    /**
     * These are the colours of the three single-colour pictures in the Random folder; a desktop
     * set to that folder must show one of them.
     */
    private static final int[] RANDOM = {0xffffff00, 0xff00ffff, 0xffff00ff};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Utils.getSharedPreferences(context);
    private File halves, green, folder;
    private WallpaperHost host;

    @Before
    public void pictures() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // This picture is 400×300, with a red left half and a blue right half, so a test can tell
        // which part of it a crop kept.
        halves = picture(root, "halves.jpg", 400, 300, RED, BLUE);
        green = picture(root, "green.jpg", 300, 200, GREEN);
        folder = new File(root, "Random");
        for (int i = 0; i < RANDOM.length; i++)
            picture(folder, i + ".jpg", 300, 200, RANDOM[i]);
        MediaProvider.setup(root);
    }

    @After
    public void close() throws Exception {
        if (host != null)
            host.close();
    }

    private void store(int desktop, String path) {
        SharedPreferences.Editor editor = prefs.edit();
        Utils.setPrefPicture(prefs, editor, desktop, true, path);
        editor.commit();
    }

    private void attach() throws Exception {
        host = WallpaperHost.attach(false);
        host.offsets(0, FIVE_PAGES);
    }

    /** A pixel of what the screen shows, at fractions of its width and height. */
    private int pixel(int screen, float x, float y) throws Exception {
        Bitmap bitmap = host.pictures().getBitmap(screen, false);
        // Fractions map onto the last index, so 1 means the final column: at width 1080, x = 1
        // reads column 1079 and 0.5 reads column 539.
        return bitmap.getPixel((int) (x * (bitmap.getWidth() - 1)), (int) (y * (bitmap.getHeight() - 1)));
    }

    private boolean shows(int screen, float x, float y, int color) throws Exception {
        // Polls because preference changes reload the bitmap asynchronously, and pixel fetches the
        // current bitmap on every try.
        return await(() -> Utilities.isSimilarColor(pixel(screen, x, y), color));
    }

    private float screen() throws Exception {
        return (float) field(host.renderer(), "xscreen");
    }

    private void drag(float from, float to, float y) throws Exception {
        // Touches down after 500 ms of quiet, moves three times at thirds of the way 20 ms apart,
        // then lifts. For example, a drag from 200 to 800 moves through 400, 600 and 800.
        host.touch(MotionEvent.ACTION_DOWN, from, y, 500);
        for (int i = 1; i <= 3; i++)
            host.touch(MotionEvent.ACTION_MOVE, from + (to - from) * i / 3, y, 20);
        host.touch(MotionEvent.ACTION_UP, to, y, 20);
    }

    @Test
    public void eachDesktopShowsItsPictureAtScreenSize() throws Exception {
        prefs.edit().putString(Utils._prefs_quality, "1").commit();
        store(1, halves.getAbsolutePath());
        attach();
        host.offsets(1, FIVE_PAGES);
        Bitmap shown = host.shown(1);
        assertEquals(WallpaperHost.WIDTH, shown.getWidth());
        assertEquals(WallpaperHost.HEIGHT, shown.getHeight());
        // Position 0 crops the middle of the wide picture to the screen's height, with no border
        assertTrue(Utilities.isSimilarColor(shown.getPixel(270, 0), RED));
        assertTrue(Utilities.isSimilarColor(shown.getPixel(810, 1919), BLUE));

        // saved screen settings for desktop 1: the picture's left quarter
        prefs.edit().putString("FiveWallpapersPrefs_DS_1", "0,0,0.25,1").commit();
        // The left quarter is all red, so even the right edge, at x fraction 1, must turn red.
        assertTrue(shows(1, 1, 0.5f, RED));

        // a new choice for the desktop reloads it
        store(1, green.getAbsolutePath());
        assertTrue(shows(1, 0.5f, 0.5f, GREEN));
    }

    @Test
    public void everyEffectDrawsTheTransition() throws Exception {
        attach();
        assertNotNull(host.shown(0));
        assertNotNull(host.shown(1));
        Object helper = field(host.wallpaperEngine(), "eglhelper");
        for (int effect = 0; effect <= 5; effect++) {
            prefs.edit().putString(Utils._prefs_effect, Integer.toString(effect)).commit();
            // Each round sets the effect, hides and shows the engine, then scrolls half way to
            // page 1. The round passes once the helper reports that effect and the renderer's
            // action list has drained.
            host.setVisibility(false);
            host.setVisibility(true);
            host.offsets(0.5f, FIVE_PAGES);
            int id = effect;
            assertTrue(await(() -> (int) field(helper, "effect") == id
                    && ((java.util.List<?>) field(host.renderer(), "actions")).isEmpty()));
            host.offsets(0, FIVE_PAGES);
        }
        // The host's uncaught-exception handler on the renderer thread records any failure from
        // these frames.
        assertNull(host.rendererError[0]);

        // an offset a hair past a page, as float steps give, rests on that page
        host.offsets(1.0004f, FIVE_PAGES);
        // An offset of 1.0004 × 0.25 = 0.2501 lies just past page 1's 0.25, and the renderer must
        // settle on exactly 1, not a fraction.
        assertEquals(1, screen(), 0);
    }

    @Test
    public void offsetsOfAnotherStepSetTheDesktopCount() throws Exception {
        attach();
        // A step of 1/6 means seven pages (offsets 0, 1/6, … 1). That count must reach both the
        // desktop-count preference and the pictures.
        host.offsets(1, 1 / 6f);
        assertEquals(7, Utils.getPrefDesktopCount(prefs));
        assertEquals(7, host.pictures().count());
    }

    @Test
    public void foldersAndThePaletteGiveRandomPictures() throws Exception {
        prefs.edit().putBoolean(Utils._prefs_shaking, true).commit();
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        store(0, folder.getAbsolutePath());
        store(1, green.getAbsolutePath());
        store(2, "COLOR#");
        attach();

        Bitmap first = host.shown(0);
        assertTrue(isRandomColor(first.getPixel(10, 10)));
        assertTrue(host.pictures().isRandom(0));
        assertFalse(host.pictures().isRandom(1));

        // a double tap brings the next picture once it is loaded
        assertTrue(await(() -> {
            host.touch(MotionEvent.ACTION_UP, 500, 500, 400);
            host.touch(MotionEvent.ACTION_UP, 500, 500, 100);
            return host.pictures().getBitmap(0, false) != first;
        }));
        Bitmap second = host.pictures().getBitmap(0, false);
        assertTrue(isRandomColor(second.getPixel(10, 10)));

        // a shake: changes of the acceleration's magnitude summing over 40
        ShadowSensorManager shadow = shadowOf(host.service.getSystemService(SensorManager.class));
        // The magnitudes 9.8, 30 and 9.8 change by 20.2 twice, 40.4 in all. The burst repeats
        // until the bitmap changes.
        assertTrue(await(() -> {
            for (float magnitude : new float[] {9.8f, 30, 9.8f})
                shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {magnitude, 0, 0}).build());
            return host.pictures().getBitmap(0, false) != second;
        }));

        // scrolling back after the Auto interval (0: a second) brings the next one too
        Bitmap third = host.pictures().getBitmap(0, false);
        Thread.sleep(1100);
        assertTrue(await(() -> {
            host.offsets(1, FIVE_PAGES);
            host.offsets(0, FIVE_PAGES);
            return host.pictures().getBitmap(0, false) != third;
        }));

        host.offsets(2, FIVE_PAGES);
        Bitmap colour = host.shown(2);
        // The palette gives a one-pixel bitmap. Its colour, written as COLOR# plus the pixel
        // value, must be an entry that desktop 2's storage can find.
        assertEquals(1, colour.getWidth());
        assertTrue(Storage.getStorage(context, 2).findPicture(context, "COLOR#" + colour.getPixel(0, 0)) >= 0);
    }

    private static boolean isRandomColor(int pixel) {
        for (int color : RANDOM)
            if (Utilities.isSimilarColor(pixel, color))
                return true;
        return false;
    }

    @Test
    public void compatibilityModeScrollsByTouch() throws Exception {
        // Compatibility mode uses scroll zone 0.50. The renderer's xscreen must follow drags at y
        // 500, and a drag at y 1200 must leave it unchanged.
        prefs.edit().putBoolean(Utils._prefs_compatibility, true).putString(Utils._prefs_scrollzone, "0.50").commit();
        attach();
        drag(200, 800, 500);
        assertEquals("without Infinite nothing lies left of screen 0", 0, screen(), 0);
        drag(800, 200, 500);
        assertEquals(1, screen(), 0);
        drag(200, 800, 500);
        assertEquals(0, screen(), 0);

        // a fling: a short fast move
        host.touch(MotionEvent.ACTION_DOWN, 800, 500, 500);
        // A move of 60 px in 40 ms must still turn the page and set the renderer's started flag.
        host.touch(MotionEvent.ACTION_MOVE, 740, 500, 20);
        host.touch(MotionEvent.ACTION_UP, 740, 500, 20);
        assertEquals(1, screen(), 0);
        assertTrue((boolean) field(host.renderer(), "started"));

        drag(800, 200, 1200);
        assertEquals("below the scroll zone", 1, screen(), 0);
    }

    @Test
    public void parallaxFollowsTheGyroscopeWhileVisible() throws Exception {
        prefs.edit().putBoolean(Utils._prefs_parallax, true).commit();
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(gyroscope);
        attach();
        ShadowSensorManager sensors = shadowOf(host.service.getSystemService(SensorManager.class));
        assertFalse(sensors.getListeners().isEmpty());

        // a margin of 12 dp on every side
        int margin = (int) Utilities.dpToPixels(context, 12);
        assertEquals(WallpaperHost.WIDTH + 2 * margin, host.pictures().getWidth());
        // The width gains the margin on both sides. The height margin is scaled by 1920/1080 with
        // integer division, so a 12 px margin would give 21 rather than 21.33.
        assertEquals(WallpaperHost.HEIGHT + 2 * (margin * WallpaperHost.HEIGHT / WallpaperHost.WIDTH), host.pictures().getHeight());

        Object helper = field(host.wallpaperEngine(), "eglhelper");
        // Gyroscope events of 5, 5, 0 are sent until the helper's offsetX moves off zero. Hiding
        // the engine afterwards must unregister every listener.
        assertTrue(await(() -> {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[] {5, 5, 0}).build());
            return (float) field(helper, "offsetX") != 0;
        }));

        host.setVisibility(false);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void previewShowsTheNameAndVersionAndLoadsNoPicture() throws Exception {
        host = WallpaperHost.attach(true);
        Bitmap preview = host.frame();
        // The preview is drawn with a canvas on the host's surface. It must be black at the
        // corner, with more than 100 white pixels on a grid of every second row and column.
        assertEquals(BLACK, preview.getPixel(5, 5));
        int white = 0;
        for (int y = 0; y < preview.getHeight(); y += 2)
            for (int x = 0; x < preview.getWidth(); x += 2)
                if (preview.getPixel(x, y) == 0xffffffff)
                    white++;
        assertTrue(white > 100);
        assertEquals(0, host.pictures().getWidth());
    }

    @Test
    public void setPositionAndQualityReloadThePictures() throws Exception {
        store(0, halves.getAbsolutePath());
        // Desktop 0 holds the halves picture in the current set, and the green picture is written
        // directly under set 2's key.
        prefs.edit().putString("FiveWallpapersPrefs_Picture_0#2", green.getAbsolutePath()).commit();
        attach();
        // Default quality gives half the screen's width, 540.
        assertEquals(WallpaperHost.WIDTH / 2, host.shown(0).getWidth());
        assertTrue(shows(0, 0.25f, 0.5f, RED));

        prefs.edit().putString(Utils._prefs_set, "2").commit();
        assertTrue(shows(0, 0.25f, 0.5f, GREEN));

        // fit on black: bands above and below the wide picture
        prefs.edit().putString(Utils._prefs_position, "1").commit();
        // A 3:2 picture fitted to a portrait bitmap's width is shorter than the bitmap, so the top
        // row stays black; at 1080 wide the picture would be 720 of 1920 rows.
        assertTrue(shows(0, 0.5f, 0, BLACK));
        assertTrue(shows(0, 0.5f, 0.5f, GREEN));

        prefs.edit().putString(Utils._prefs_quality, "1").commit();
        assertTrue(await(() -> host.pictures().getBitmap(0, false).getWidth() == WallpaperHost.WIDTH));
    }
}
