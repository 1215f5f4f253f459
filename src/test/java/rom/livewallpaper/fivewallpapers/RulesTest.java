/*
 * Checks two rules of the preference layer: each picture set keeps its own picture per desktop,
 * under keys that carry the desktop and the set number, and a screen number outside the desktops
 * wraps back into range.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rom.burger.utilities.bitmap.Pictures;
import rom.burger.utilities.bitmap.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the jobs rest on: the preference keys of picture sets, and screen numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final SharedPreferences prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());

    private void store(int desktop, String path) {
        SharedPreferences.Editor editor = prefs.edit();
        Utils.setPrefPicture(prefs, editor, desktop, false, path);
        editor.commit();
    }

    @Test
    public void eachSetKeepsItsOwnPictures() {
        store(3, "/a.jpg");
        // Switching to set 2 gives "/" for desktop 3, because that set holds no picture yet,
        // instead of set 1's picture. The screen settings key is written here so that the next
        // store can be seen removing it.
        prefs.edit().putString(Utils._prefs_set, "2").putString("FiveWallpapersPrefs_DS_3#2", "0,0,1,1").commit();
        assertEquals("/", Utils.getPrefPicture(prefs, 3, true));

        store(3, "/b.jpg");
        assertEquals("/b.jpg", prefs.getString("FiveWallpapersPrefs_Picture_3#2", null));
        // a new picture drops that desktop's screen settings
        assertFalse(prefs.contains("FiveWallpapersPrefs_DS_3#2"));
        // the wallpaper's library reads the same key, in either orientation
        assertEquals("/b.jpg", Utilities.getPrefPicture(prefs, 3, false));

        prefs.edit().putString(Utils._prefs_set, "1").commit();
        assertEquals("/a.jpg", Utils.getPrefPicture(prefs, 3, true));
    }

    @Test
    public void screenNumbersWrapAroundTheDesktops() {
        Pictures pictures = new Pictures(RuntimeEnvironment.getApplication(), prefs);
        // Here -1, -10 and 7 land on 4, 0 and 2, the remainders for five desktops kept
        // non-negative.
        assertEquals(4, pictures.getScreenNumber(-1));
        assertEquals(0, pictures.getScreenNumber(-10));
        assertEquals(2, pictures.getScreenNumber(7));
    }
}
