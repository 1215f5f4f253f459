/*
 * Drives the settings activity under Robolectric. Without the image-read permission the activity
 * asks for it and closes if refused; with it, the activity lists the desktops row above the
 * preferences. Two tests cover the row's thumbnails: a pick made while an older load is held must
 * win, and a second screen must keep redrawing after the first is destroyed. Preferences are
 * written through Utils before each activity is built.
 */
package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import rom.burger.utilities.bitmap.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.await;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.desktopX;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.picture;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.thumbnail;

/**
 * Job 8: the settings screen behind the image-read permission.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final int RED = 0xffff0000, GREEN = 0xff00ff00;

    private final SharedPreferences prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void deniedPermissionIsRequestedThenCloses() {
        // Nothing grants the permission here, so setup alone must issue the request that this line
        // checks.
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 comes back with a denial, and the activity is expected to finish rather
        // than show the preferences.
        settings.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(settings.isFinishing());
    }

    /**
     * Grants the permission on the application before the activity exists and returns an unstarted
     * controller, so each caller runs setup itself.
     */
    private static ActivityController<FiveWallpapersSettings> granted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return Robolectric.buildActivity(FiveWallpapersSettings.class);
    }

    @Test
    public void grantedShowsTheDesktopsRowAndThePreferences() {
        FiveWallpapersSettings settings = granted().setup().get();
        ListAdapter preferences = settings.getListView().getAdapter();
        assertEquals(14, preferences.getCount());
        assertTrue(preferences.getItem(0) instanceof DesktopsPreference);
        ListPreference effects = (ListPreference) settings.findPreference(Utils._prefs_effect);
        assertEquals("Slide", effects.getEntry());
        assertEquals("FiveWallpapersPrefs", effects.getPreferenceManager().getSharedPreferencesName());
    }

    @Test
    public void aPictureChosenWhileTheThumbnailLoadsIsTheOneShown() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        String red = picture(folder, "red.jpg", 300, 400, RED).getAbsolutePath();
        String green = picture(folder, "green.jpg", 300, 400, GREEN).getAbsolutePath();
        SharedPreferences.Editor editor = prefs.edit();
        Utils.setPrefPicture(prefs, editor, 0, true, red);
        // the other desktops hold colours, which load without the media store
        for (int desktop = 1; desktop < 5; desktop++)
            Utils.setPrefPicture(prefs, editor, desktop, true, "COLOR#-1");
        editor.commit();
        // The gate is shut on the pictures folder before the screen starts, so the red thumbnail's
        // load is held. Then await(MediaGate::waiting) confirms that the load reached the gate
        // before the pick.
        MediaGate.shut(folder);
        FiveWallpapersSettings settings = granted().setup().get();
        View row = settings.getListView().getChildAt(0);
        thumbnail(row, 0, 0.5f);
        assertTrue(await(MediaGate::waiting));

        // desktop 0's red thumbnail is loading when the user picks green for it
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, desktopX(row, 0, 0.5f), 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, desktopX(row, 0, 0.5f), 10, 0));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The picker's answer is supplied with the chosen path and desktop index 0 as extras.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", green).putExtra("screen-number", 0));
        // Only now may the red load finish. The row must still end up green, so a late result may
        // not overwrite the newer choice.
        MediaGate.open();
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 0, 0.5f), GREEN)));
    }

    @Test
    public void aSecondSettingsScreenOutlivesTheFirst() throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        Utils.setPrefPicture(prefs, editor, 0, true, "COLOR#" + GREEN);
        editor.commit();
        ActivityController<FiveWallpapersSettings> first = granted().setup();
        FiveWallpapersSettings second = granted().setup().get();
        // Both screens are running before the first is paused, stopped and destroyed, so anything
        // the two share must survive the first one's teardown.
        first.pause().stop().destroy();
        // the second screen's content changes: its list is bound again and the row gets a new view
        second.onContentChanged();
        // Gives posted work 100 ms of main-looper time, so the rebound list has laid out its new
        // row before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = second.getListView().getChildAt(0);
        ((ListPreference) second.findPreference(Utils._prefs_position)).setValue("1");
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 0, 0.5f), GREEN)));
    }
}
