/*
 * Gathers the shared-preference key names and typed accessors for the wallpaper's settings, along
 * with small device queries for screen size, density, navigation keys and storage state. Numeric
 * choices are stored as strings and parsed on read, while the flags and the parallax sensitivity
 * use native types. Picture and per-desktop settings keys are built from a prefix and a desktop
 * number. When the current set from getPrefSet is above 1, a "#set" suffix is added, so each set
 * keeps its own values. Setters only stage changes on a caller-supplied Editor, and the caller
 * must commit or apply them.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Utils {

	/**
	 * _prefs names the file itself; the constants below are keys or key prefixes inside it, and
	 * the prefixes get a desktop number, an id hash or a "#set" suffix appended.
	 */
	public static final String _prefs = "FiveWallpapersPrefs";
	public static final String _prefs_auto = "FiveWallpapersPrefs_Auto";
	public static final String _prefs_doubletap = "FiveWallpapersPrefs_DoubleTap";
	public static final String _prefs_shaking = "FiveWallpapersPrefs_Shaking";
	public static final String _prefs_screen_portrait_prefix = "FiveWallpapersPrefs_DS_";
	public static final String _prefs_screen_landscape_prefix = "FiveWallpapersPrefs_DSL_";
	public static final String _prefs_picture_prefix = "FiveWallpapersPrefs_Picture_";
    public static final String _prefs_picture_landscape_prefix = "FiveWallpapersPrefs_Picture_LAND_";
    public static final String _prefs_order = "FiveWallpapersPrefs_Order";
	public static final String _prefs_settings_portrait_prefix = "FiveWallpapersPrefs_S_";
	public static final String _prefs_settings_landscape_prefix = "FiveWallpapersPrefs_SL_";
	public static final String _prefs_desktops = "FiveWallpapersPrefs_Desktops";
	public static final String _prefs_parallax = "FiveWallpapersPrefs_Parallax";
	public static final String _prefs_parallax_sens = "FiveWallpapersPrefs_Parallax_Sens";
	public static final String _prefs_set = "FiveWallpapersPrefs_Set";
    public static final String _prefs_compatibility = "FiveWallpapersPrefs_Compatibility";
    public static final String _prefs_scrollzone = "FiveWallpapersPrefs_Scrollzone";
    public static final String _prefs_position = "FiveWallpapersPrefs_Position";
	public static final String _prefs_effect = "FiveWallpapersPrefs_Effects";
	public static final String _prefs_quality = "FiveWallpapersPrefs_Quality";
    public static final String _prefs_infinite = "FiveWallpapersPrefs_Infinite";
    public static final String _prefs_gl = "FiveWallpapersPrefs_GL";

    private Utils() {}

    /**
     * The SCREENLAYOUT_SIZE values are ordered, so the comparison is true for both the large and
     * the xlarge size buckets.
     */
    public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Scales by the display density, so 20 dp on a density-2.0 screen gives 40.0 pixels.
	 */
	static float dpToPixels(Context context, float dips) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Treated as having a navigation bar only when the device reports neither a permanent menu key
	 * nor a hardware back key.
	 */
	static boolean hasNavigationBar(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

    /**
     * True for both read-write and read-only mounted external storage.
     */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
		// Every preference in this class lives in this one file.
		return context.getSharedPreferences(_prefs, Context.MODE_PRIVATE);
	}

	/**
	 * Sets 1 and below share the unsuffixed keys used by the picture and desktop-settings methods.
	 * A missing value reads as set 1, and a non-numeric stored string makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getPrefSet(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(_prefs_set, "1"));
	}

	/**
	 * A missing value means 5 desktops; the setter stores the count as a decimal string, so this
	 * parse reads it back unchanged.
	 */
	public static int getPrefDesktopCount(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(_prefs_desktops, "5"));
	}

	public static void setPrefDesktopCount(SharedPreferences.Editor prefs_edit,
			int desktopcount) {
		prefs_edit.putString(_prefs_desktops, Integer.toString(desktopcount));
	}

	public static int getPrefAutoUpdate(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(_prefs_auto, "0"));
	}

    public static int getPrefOrder(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(_prefs_order, "0"));
    }

	public static boolean getPrefDoubleTap(SharedPreferences prefs) {
		return prefs.getBoolean(_prefs_doubletap, true);
	}

	public static boolean getPrefShaking(SharedPreferences prefs) {
		return prefs.getBoolean(_prefs_shaking, false);
	}

	public static int getPrefEffect(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(_prefs_effect, "5"));
	}

	public static int getPrefQuality(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(_prefs_quality, "0"));
	}

    public static int getPrefPosition(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(_prefs_position, "0"));
    }

    public static boolean getPrefParallax(SharedPreferences prefs) {
		return prefs.getBoolean(_prefs_parallax, false);
	}

	/**
	 * The stored int is scaled to a fraction, so the default 3 gives 0.3f and 10 gives 1.0f.
	 */
	public static float getPrefParallaxSens(SharedPreferences prefs) {
		return prefs.getInt(_prefs_parallax_sens, 3) / 10.0f;
	}

    public static boolean getPrefBlackoutStatusBar(SharedPreferences prefs) {
        return true;
    }

	public static boolean getPrefSubfolders(SharedPreferences prefs) {
		return true;
	}

    public static boolean getPrefFileSystem(SharedPreferences prefs) {
        return false;
    }

    public static boolean getPrefHiddenFiles(SharedPreferences prefs) {
        return true;
    }

    public static boolean getPrefCompatibility(SharedPreferences prefs) {
        return prefs.getBoolean(_prefs_compatibility, false);
    }

    public static boolean getPrefInfinite(SharedPreferences prefs) {
        return prefs.getBoolean(_prefs_infinite, false);
    }

    public static boolean getPrefPortLand(SharedPreferences prefs) {
        return false;
    }

    public static boolean getPrefUSEGL(SharedPreferences prefs) {
        return true;
    }

    /**
     * Stored as a decimal string; the default "1.00" reads as 1.0f.
     */
    public static float getPrefScrollzone(SharedPreferences prefs) {
        return Float.parseFloat(prefs.getString(_prefs_scrollzone, "1.00"));
    }

	/**
	 * Returns "/" when no picture is stored for that desktop in the current set. The landscape
	 * prefix is used only when getPrefPortLand is true and portrait is false.
	 */
	public static String getPrefPicture(SharedPreferences prefs,
                                        int screen, boolean portrait) {
		int cur_set = getPrefSet(prefs);
        String prefs_picture_pref = _prefs_picture_prefix;
        if (getPrefPortLand(prefs) && !portrait)
            prefs_picture_pref = _prefs_picture_landscape_prefix;
		// For screen 2 in set 3 the key is "FiveWallpapersPrefs_Picture_2#3"; in set 1 it is
		// "FiveWallpapersPrefs_Picture_2".
		if (cur_set <= 1) {
			return prefs.getString(
                    prefs_picture_pref + Integer.toString(screen), "/");
		} else {
			return prefs.getString(
					prefs_picture_pref + Integer.toString(screen) + "#"
							+ Integer.toString(cur_set), "/");
		}
	}

	public static void setPrefPicture(SharedPreferences prefs,
			SharedPreferences.Editor prefs_edit, int screen, boolean portrait, String picture) {
		String screen_str = Integer.toString(screen);
		// The set is read from the saved preferences, not the editor, so a set change still
		// pending in the same editor is not seen here.
		int cur_set = getPrefSet(prefs);
        String prefs_picture_pref = _prefs_picture_prefix;
        if (getPrefPortLand(prefs) && !portrait)
            prefs_picture_pref = _prefs_picture_landscape_prefix;
		// The portrait and landscape desktop settings for this screen and set are dropped before
		// the new picture is stored, so settings saved for the old picture do not carry over.
		if (cur_set <= 1) {
            prefs_edit.remove(_prefs_screen_portrait_prefix + screen_str);
            prefs_edit.remove(_prefs_screen_landscape_prefix + screen_str);
            prefs_edit.putString(prefs_picture_pref + screen_str, picture);
		} else {
            prefs_edit.remove(_prefs_screen_portrait_prefix + screen_str + "#"
                    + Integer.toString(cur_set));
            prefs_edit.remove(_prefs_screen_landscape_prefix + screen_str + "#"
                    + Integer.toString(cur_set));
            prefs_edit.putString(prefs_picture_pref + screen_str + "#"
					+ Integer.toString(cur_set), picture);
		}
	}

	/**
	 * Clears the same two desktop-settings keys as setPrefPicture, without touching the stored
	 * picture.
	 */
	public static void removeSettingsForDesktop(SharedPreferences prefs,
            SharedPreferences.Editor prefs_edit, int screen) {
        String cur_desktop_str = Integer.toString(screen);
        int cur_set = getPrefSet(prefs);
        if (cur_set <= 1) {
            prefs_edit.remove(_prefs_screen_portrait_prefix + cur_desktop_str);
            prefs_edit.remove(_prefs_screen_landscape_prefix + cur_desktop_str);
        } else {
            prefs_edit.remove(_prefs_screen_portrait_prefix + cur_desktop_str + "#"
                    + Integer.toString(cur_set));
            prefs_edit.remove(_prefs_screen_landscape_prefix + cur_desktop_str + "#"
                    + Integer.toString(cur_set));
        }
    }

    /**
     * The key is the settings prefix plus the MD5 hex of id, so any id string becomes a key of hex
     * characters; a missing entry reads as "".
     */
    public static String getPrefSettings(SharedPreferences prefs,
			String id, boolean portrait) {
		String hash_code = hash(id);
		if (portrait)
			return prefs.getString(_prefs_settings_portrait_prefix + hash_code,
					"");
		else
			return prefs.getString(_prefs_settings_landscape_prefix + hash_code,
                    "");
	}

    public static void setPrefSettings(SharedPreferences.Editor prefs_edit, String id, String settings, boolean portrait) {
        String hash_code = hash(id);
        if (portrait)
            prefs_edit.putString(_prefs_settings_portrait_prefix + hash_code, settings);
        else
            prefs_edit.putString(_prefs_settings_landscape_prefix + hash_code, settings);
    }

    /**
     * The key follows the picture scheme: for desktop 1 in landscape in set 2 it is
     * "FiveWallpapersPrefs_DSL_1#2". A missing entry reads as "".
     */
    public static String getPrefDesktopSettings(SharedPreferences prefs,
				int desktop, boolean portrait) {
		int cur_set = getPrefSet(prefs);
		if (cur_set <= 1) {
			if (portrait)
				return prefs.getString(_prefs_screen_portrait_prefix
						+ Integer.toString(desktop), "");
			else
				return prefs.getString(_prefs_screen_landscape_prefix
                        + Integer.toString(desktop), "");
		} else {
			if (portrait)
				return prefs
						.getString(_prefs_screen_portrait_prefix
								+ Integer.toString(desktop) + "#"
								+ Integer.toString(cur_set), "");
			else
                return prefs
                        .getString(_prefs_screen_landscape_prefix
                                + Integer.toString(desktop) + "#"
                                + Integer.toString(cur_set), "");
		}
	}

	/**
	 * Writes to the key that getPrefDesktopSettings reads for the same desktop, orientation and
	 * current set.
	 */
	public static void setPrefDesktopSettings(SharedPreferences prefs,
			SharedPreferences.Editor prefs_edit, int desktop, String screen,
			boolean portrait) {
		int cur_set = getPrefSet(prefs);
		if (cur_set <= 1) {
			if (portrait)
				prefs_edit.putString(
						_prefs_screen_portrait_prefix + Integer.toString(desktop),
						screen);
			else
                prefs_edit.putString(
                        _prefs_screen_landscape_prefix + Integer.toString(desktop),
                        screen);
                } else {
            if (portrait)
                prefs_edit.putString(
                        _prefs_screen_portrait_prefix + Integer.toString(desktop) + "#"
                        + Integer.toString(cur_set), screen);
			else
                prefs_edit.putString(
                        _prefs_screen_landscape_prefix + Integer.toString(desktop)
                                + "#"
                        + Integer.toString(cur_set), screen);
		}
	}

    /**
     * Values beginning with this marker are treated as a color or palette entry instead of a
     * picture path.
     */
    static final String COLOR_PREFIX = "COLOR#";

    static boolean isColorOrPalette(String s) {
        if (s == null)
            return false;
        return s.startsWith(Utils.COLOR_PREFIX);
    }

    /**
     * True when the last '#' is the final character. Unlike isColorOrPalette it needs a non-null
     * string.
     */
    static boolean isPalette(String s) {
        return s.lastIndexOf('#') == s.length() - 1;
    }

    public static String hash(String s) {
		try {
			MessageDigest m;
			m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes());
			byte digest[] = m.digest();
			StringBuilder hash = new StringBuilder();
			// Each byte becomes its unsigned hex value without a leading zero, so bytes below 16
			// add one character and the result is 16 to 32 characters long.
			for (byte b : digest)
				hash.append(Integer.toHexString(0xFF & b));
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
