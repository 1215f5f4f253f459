package android.app.wallpaper;

/**
 * Stand-in for the API 36 type that Robolectric 4.18.1's WallpaperManager shadow names. At SDK 35
 * the platform has no such class, and any use of WallpaperManager fails to load without it.
 */
public final class WallpaperDescription {
}
