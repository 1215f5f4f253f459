package rom.livewallpaper.fivewallpapers;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.view.BaseIWindow;
import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import rom.burger.utilities.bitmap.Pictures;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the wallpaper under Robolectric: binds FiveWallpapers, attaches an
 * engine, gives it a surface, shows it and sends it launcher offsets and touches.
 */
final class WallpaperHost extends IWallpaperConnection.Stub {

    static final int WIDTH = 1080, HEIGHT = 1920;

    final FiveWallpapers service;
    IWallpaperEngine engine;
    final Throwable[] rendererError = new Throwable[1];
    private final CanvasSurface surface = new CanvasSurface();

    private WallpaperHost(boolean preview) throws Exception {
        service = Robolectric.setupService(FiveWallpapers.class);
        Thread renderer = (Thread) field(service, "renderer");
        renderer.setUncaughtExceptionHandler((thread, error) -> rendererError[0] = error);
        IWallpaperService wallpaperService = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        wallpaperService.attach(this, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                WIDTH, HEIGHT, new Rect(), 0, WallpaperManager.FLAG_SYSTEM, null);
        idle();
        // the window's surface, as the window manager would hand it over
        BaseSurfaceHolder holder = (BaseSurfaceHolder) field(wallpaperEngine(), "mSurfaceHolder");
        holder.mSurface = surface;
        setVisibility(true);
    }

    static WallpaperHost attach(boolean preview) throws Exception {
        return new WallpaperHost(preview);
    }

    /**
     * The last frame drawn on the surface with a canvas.
     */
    Bitmap frame() {
        return surface.bitmap;
    }

    /**
     * The window's surface: a canvas onto a bitmap that the host reads back.
     */
    private static final class CanvasSurface extends Surface {
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    WallpaperService.Engine wallpaperEngine() throws Exception {
        return (WallpaperService.Engine) field(engine, "mEngine");
    }

    Pictures pictures() throws Exception {
        return (Pictures) field(service, "pictures");
    }

    Object renderer() throws Exception {
        return field(service, "renderer");
    }

    void setVisibility(boolean visible) throws Exception {
        engine.setVisibility(visible);
        idle();
    }

    /**
     * Launcher offsets for page x of the given step (0.25 for five pages).
     */
    void offsets(float page, float step) throws Exception {
        ((BaseIWindow) field(wallpaperEngine(), "mWindow")).dispatchWallpaperOffsets(page * step, 0, step, 0, 1, false);
        idle();
    }

    /**
     * A touch after the given milliseconds.
     */
    void touch(int action, float x, float y, long after) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(after));
        long time = SystemClock.uptimeMillis();
        engine.dispatchPointer(MotionEvent.obtain(time, time, action, x, y, 0));
        // the main looper's tasks one at a time, each a 15 ms frame, as scrolling animations need
        ShadowLooper looper = shadowOf(getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(15));
        }
    }

    /**
     * Detaches the engine and stops the service and its renderer thread.
     */
    void close() throws Exception {
        engine.destroy();
        idle();
        service.onDestroy();
    }

    /**
     * The bitmap that Pictures holds for a screen once loaded, or null after a few seconds.
     */
    Bitmap shown(int screen) throws Exception {
        for (int i = 0; i < 100; i++) {
            Bitmap bitmap = pictures().getBitmap(screen, false);
            if (bitmap != Pictures.emptyBitmap)
                return bitmap;
            Thread.sleep(50);
            idle();
        }
        return null;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits until the condition holds, idling the main looper; false after a few seconds.
     */
    static boolean await(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static Object field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The x of a point at that fraction of a desktop's thumbnail in the settings' desktops row.
     */
    static float desktopX(View row, int desktop, float fraction) throws Exception {
        int width = (int) field(row, "_thumbnail_width");
        return (int) field(row, "_left") + (desktop + fraction) * width;
    }

    /**
     * The colour the desktops row draws at that fraction of a desktop's thumbnail, half way down.
     */
    static int thumbnail(View row, int desktop, float fraction) throws Exception {
        Bitmap canvas = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(canvas));
        return canvas.getPixel((int) desktopX(row, desktop, fraction), row.getHeight() / 2);
    }

    /**
     * Writes a JPEG picture of vertical stripes, one per colour.
     */
    static File picture(File folder, String name, int width, int height, int... colors) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            new Canvas(bitmap).drawRect(i * width / colors.length, 0, (i + 1) * width / colors.length, height, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Override
    public void attachEngine(IWallpaperEngine engine, int displayId) {
        this.engine = engine;
    }

    @Override
    public void engineShown(IWallpaperEngine engine) {
    }

    @Override
    public ParcelFileDescriptor setWallpaper(String name) {
        return null;
    }

    @Override
    public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
    }

    @Override
    public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
    }
}
