package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the settings screen behind the image-read permission.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void deniedPermissionIsRequestedThenCloses() {
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        settings.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(settings.isFinishing());
    }

    @Test
    public void grantedShowsTheDesktopsRowAndThePreferences() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        ListAdapter preferences = settings.getListView().getAdapter();
        assertEquals(14, preferences.getCount());
        assertTrue(preferences.getItem(0) instanceof DesktopsPreference);
        ListPreference effects = (ListPreference) settings.findPreference(Utils._prefs_effect);
        assertEquals("Slide", effects.getEntry());
        assertEquals("FiveWallpapersPrefs", effects.getPreferenceManager().getSharedPreferencesName());
    }
}
