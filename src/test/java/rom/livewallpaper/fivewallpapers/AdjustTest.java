package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import static rom.livewallpaper.fivewallpapers.WallpaperHost.thumbnail;

/**
 * Job 10: adjusting a desktop's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    private final SharedPreferences prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
    private String path;

    @Before
    public void picture() throws Exception {
        path = WallpaperHost.picture(new File(Environment.getExternalStorageDirectory(), "Pictures"),
                "adjust.jpg", 400, 300, RED, BLUE).getAbsolutePath();
        MediaProvider.setup(Environment.getExternalStorageDirectory());
    }

    private ActivityAdjust open(Intent intent) {
        ActivityAdjust activity = Robolectric.buildActivity(ActivityAdjust.class, intent).setup().get();
        View picture = ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity;
    }

    private static Utilities.PictureCropParams crop(String settings) {
        Utilities.PictureCropParams crop = new Utilities.PictureCropParams();
        Utilities.parsePictureSettings(settings, crop, new Utilities.PictureDrawParams());
        return crop;
    }

    @Test
    public void longPressAdjustsTheDesktopsPictureAndOkStoresIt() throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        Utils.setPrefPicture(prefs, editor, 2, true, path);
        editor.commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        View row = settings.getListView().getChildAt(0);
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 2, 0.25f), RED)));

        // a long press on desktop 2
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, desktopX(row, 2, 0.5f), 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ActivityAdjust activity = open(request.intent);

        ((CustomMenu) activity.findViewById(R.id.buttonMenu)).setSelection(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = activity.findViewById(R.id.valueBar);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));
        float angle = 200 * 50f / 1080;

        activity.findViewById(R.id.buttonOk).performClick();
        assertTrue(await(() -> prefs.contains("FiveWallpapersPrefs_DSL_2")));
        for (String key : new String[] {"FiveWallpapersPrefs_DS_2", "FiveWallpapersPrefs_S_" + Utilities.hash(path)}) {
            Utilities.PictureCropParams portrait = crop(prefs.getString(key, ""));
            assertEquals(1, portrait.flipX);
            assertEquals(angle, portrait.angle, 0.01f);
        }
        for (String key : new String[] {"FiveWallpapersPrefs_DSL_2", "FiveWallpapersPrefs_SL_" + Utilities.hash(path)}) {
            Utilities.PictureCropParams landscape = crop(prefs.getString(key, ""));
            assertEquals(0, landscape.flipX);
            assertEquals(0, landscape.angle, 0);
            assertTrue(landscape.bounds.width() > 0);
        }

        // the thumbnail redraws flipped
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 2, 0.25f), BLUE)));
    }

    @Test
    public void cancelStoresNothing() {
        ActivityAdjust activity = open(new Intent(RuntimeEnvironment.getApplication(), ActivityAdjust.class)
                .putExtra("picture-path", path).putExtra("screen-number", 2));
        activity.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(prefs.getAll().isEmpty());
    }
}
