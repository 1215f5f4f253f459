/*
 * Hands a Bitmap to one of two native routines, blur or sharpen, after loading the native library
 * once when the class initializes. The public methods call native code only if that load
 * succeeded, and otherwise do nothing; isLoaded lets callers check first.
 */
package rom.burger.utilities.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

public final class Filters {
	
	static final boolean lib_native_loaded;
	
	static {
		
		// A missing or incompatible library is caught here, so the class still initializes with
		// the flag left false.
		boolean load;
    	try {
    		
    		System.loadLibrary("bitmaputilities");
    		
			log("", "loaded");
    		load = true;
    		
    	} catch (UnsatisfiedLinkError e) {
    		
    		load = false;
    	}
    	
    	lib_native_loaded = load;
	}
	
	private static void log(final String method, final String message) {
		
		Log.d("__BitmapUtilities_" + method, message);
	}
	
	private Filters() { }

	public static boolean isLoaded() {
		
		return lib_native_loaded;
	}
	
    public static void blur(final Bitmap bitmap, final float radius) {
    	
    	if (lib_native_loaded) {
    		
    		blurBitmap(bitmap, radius);
    	}
    }

    public static void sharpen(final Bitmap bitmap, final float level) {
    	
    	if (lib_native_loaded) {
    		
    		sharpenBitmap(bitmap, level);
    	}
    }
    
    private static native void blurBitmap(final Bitmap bitmap, final float radius);

    private static native void sharpenBitmap(final Bitmap bitmap, final float level);
}
