package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import rom.burger.utilities.bitmap.Storage;
import rom.livewallpaper.stubs.MediaProvider;

import static org.robolectric.Shadows.shadowOf;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.await;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.picture;

/**
 * The app's start under Robolectric, doing the system's part: the media store holds the pictures
 * of -Dpictures=<folder> (or a few that it writes), three of five desktops get a picture, a folder
 * and the palette, the wallpaper is attached and scrolled across its desktops, printing what each
 * shows, and the settings screen is saved to target/settings.png.
 * Run: mvn -q test -Dtest=StartWallpaper [-Dpictures=<folder>]
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String given = System.getProperty("pictures");
        MediaProvider.setup(given != null ? new File(given) : samples());

        SharedPreferences prefs = Utils.getSharedPreferences(context);
        Storage.Node storage = Storage.getStorage(context, 0);
        SharedPreferences.Editor editor = prefs.edit();
        Utils.setPrefPicture(prefs, editor, 0, true, storage.getPath(context, storage.countNodes()));
        Utils.setPrefPicture(prefs, editor, 1, true, storage.getNode(0).getPath());
        Utils.setPrefPicture(prefs, editor, 2, true, "COLOR#");
        editor.commit();

        WallpaperHost host = WallpaperHost.attach(false);
        for (int desktop = 0; desktop < 5; desktop++) {
            host.offsets(desktop - 0.5f, 0.25f);
            host.offsets(desktop, 0.25f);
            Bitmap shown = host.shown(desktop);
            System.out.printf("desktop %d: %s -> %s%n", desktop, Utils.getPrefPicture(prefs, desktop, true),
                    shown == null ? "nothing" : String.format("%dx%d, centre #%06X", shown.getWidth(), shown.getHeight(),
                            shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) & 0xffffff));
        }
        host.close();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        View row = settings.getListView().getChildAt(0);
        // until every thumbnail of the desktops row is in
        await(() -> {
            screen.draw(new Canvas(screenshot));
            for (int desktop = 0; desktop < 5; desktop++)
                if (WallpaperHost.thumbnail(row, desktop, 0.5f) == 0xff444444)
                    return false;
            return true;
        });
        File file = new File("target/settings.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("settings screen: " + file.getAbsolutePath());
    }

    /**
     * A few pictures of different colours and sizes, in two folders.
     */
    private static File samples() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Pictures");
        picture(new File(root, "Landscapes"), "sunset.jpg", 800, 600, 0xffe07020, 0xff802060);
        picture(new File(root, "Landscapes"), "meadow.jpg", 640, 480, 0xff40a040);
        picture(new File(root, "Portraits"), "sky.jpg", 600, 900, 0xff3070d0);
        picture(new File(root, "Portraits"), "sand.jpg", 300, 500, 0xffe0d080, 0xffc0a060, 0xffa08040);
        return root;
    }
}
