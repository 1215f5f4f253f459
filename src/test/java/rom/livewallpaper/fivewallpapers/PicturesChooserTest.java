/*
 * Drives ActivityPictures and Storage under Robolectric over a small media store. Folders A and B
 * under Pictures hold three pictures between them, and a folder with no pictures sits beside them.
 * The helpers wait until the chooser's tree is initialised, and read the grid's cell size and the
 * tree's node through private fields. They also turn an entry index into a tap on its cell, so
 * each test can browse, order, pick and confirm as a user would. MediaGate holds back the folder
 * scan for the test that acts while it runs, and the last test calls Storage directly.
 */
package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rom.burger.utilities.bitmap.ActivityPictures;
import rom.burger.utilities.bitmap.CustomMenu;
import rom.burger.utilities.bitmap.Storage;
import rom.burger.utilities.bitmap.Utilities;
import rom.livewallpaper.stubs.MediaProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.await;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.desktopX;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.field;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.idle;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.picture;
import static rom.livewallpaper.fivewallpapers.WallpaperHost.thumbnail;

/**
 * Job 9, choosing a desktop's picture, and the folder and palette parts of job 4.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesChooserTest {

    /**
     * The application context, used by the Storage calls that need no activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File picturesFolder, folderA, folderB, empty;
    private File red, green, blue;

    @Before
    public void pictures() throws Exception {
        picturesFolder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folderA = new File(picturesFolder, "A");
        folderB = new File(picturesFolder, "B");
        // An existing folder with no pictures: the root lists only A and B as folders, and
        // getRandomPicture returns "" for it.
        empty = new File(picturesFolder, "Empty");
        empty.mkdirs();
        // a_green sorts before b_red by name, which is the reverse of the order in which they are
        // written.
        red = picture(folderA, "b_red.jpg", 400, 300, 0xffff0000);
        green = picture(folderA, "a_green.jpg", 300, 400, 0xff00ff00);
        blue = picture(folderB, "blue.jpg", 200, 200, 0xff0000ff);
        // The media store is set up over the Pictures folder after every file has been written.
        MediaProvider.setup(picturesFolder);
    }

    private Intent intent(String path) {
        // Desktop 3 is used unless the settings screen starts the chooser, and ok checks that the
        // number comes back.
        return new Intent(context, ActivityPictures.class).putExtra("path", path).putExtra("screen-number", 3);
    }

    private ActivityPictures open(String path) throws Exception {
        ActivityPictures activity = Robolectric.buildActivity(ActivityPictures.class, intent(path)).setup().get();
        // The tree is built off the main thread, so the test waits until a node is open and the
        // grid has been laid out.
        assertTrue(await(() -> node(activity) != null && grid(activity).getHeight() > 0));
        return activity;
    }

    private static View grid(Activity activity) {
        // The grid is the scroll view's only child.
        return ((ScrollView) activity.findViewById(R.id.scrollView)).getChildAt(0);
    }

    /** The chooser's open node, once its tree is initialised. */
    private static Storage.Node node(ActivityPictures activity) throws Exception {
        Object tree = field(activity, "tree");
        // Null until the tree's _initialized flag is set, so callers can await a non-null node.
        return ((AtomicBoolean) field(tree, "_initialized")).get() ? (Storage.Node) field(tree, "_node") : null;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void tapEntry(Activity activity, int index) throws Exception {
        View grid = grid(activity);
        int cell = (int) field(grid, "_cell"), columns = (int) field(grid, "_cols");
        // Taps the centre of the entry's cell: with 3 columns of 100 px, entry 4 is at (150, 150).
        tap(grid, (index % columns + 0.5f) * cell, (index / columns + 0.5f) * cell);
    }

    private static void menu(Activity activity, int item) {
        ((CustomMenu) activity.findViewById(R.id.buttonMenu)).setSelection(item);
        // A tenth of a second of main-looper time lets the menu's choice take effect.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent ok(Activity activity, int screen) {
        activity.findViewById(R.id.buttonOk).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // OK must return RESULT_OK and echo the screen number the chooser was started with.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(screen, shadow.getResultIntent().getIntExtra("screen-number", -1));
        return shadow.getResultIntent();
    }

    private static int indexOf(Context context, Storage.Node node, String path) {
        // The folder nodes come first among the entries, so the index can be passed to tapEntry;
        // the result is -1 when no entry has the path.
        for (int i = 0; i < node.count(context); i++)
            if (node.getPath(context, i).equals(path))
                return i;
        return -1;
    }

    @Test
    public void browsesOrdersAndPicksAPicture() throws Exception {
        ActivityPictures activity = open("/");
        Storage.Node root = node(activity);
        // The root counts 2 folder nodes and 3 pictures, those of A and B together; the empty
        // folder is not a node.
        assertEquals(2, root.countNodes());
        assertEquals(2 + 3, root.count(activity));
        assertEquals("3 pictures", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());

        // the grid draws a thumbnail for every folder and picture
        View grid = grid(activity);
        Bitmap canvas = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(await(() -> {
            grid.draw(new Canvas(canvas));
            for (int i = 0; i < root.count(activity); i++)
                if (Storage.getThumbnail(activity, root.getPath(activity, i), Uri.EMPTY, 0, i, 10, false, null) == null)
                    return false;
            return true;
        }));

        // Tapping a folder entry opens that folder.
        tapEntry(activity, indexOf(activity, root, folderA.getAbsolutePath()));
        Storage.Node a = node(activity);
        assertEquals(folderA.getAbsolutePath(), a.getPath());
        assertEquals("2 pictures", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());

        // Order By NAME, descending then ascending
        menu(activity, 1);
        assertEquals(Arrays.asList(red.getAbsolutePath(), green.getAbsolutePath()),
                Arrays.asList(a.getPath(activity, 0), a.getPath(activity, 1)));
        menu(activity, 1);
        assertEquals(green.getAbsolutePath(), a.getPath(activity, 0));

        // A has no child folders, so entry 1 is the second picture, which is red in ascending
        // order.
        tapEntry(activity, 1);
        assertEquals(red.getAbsolutePath(), ok(activity, 3).getStringExtra("path"));
    }

    @Test
    public void okWithoutSelectionGivesTheFolderAndCancelGivesNothing() throws Exception {
        // Starting at a picture opens the folder that holds it.
        ActivityPictures activity = open(blue.getAbsolutePath());
        assertEquals(folderB.getAbsolutePath(), node(activity).getPath());
        activity.findViewById(R.id.buttonUp).performClick();
        // Back at the root, tapping B opens it without selecting a picture, so OK returns the
        // folder's path.
        tapEntry(activity, indexOf(activity, node(activity), folderB.getAbsolutePath()));
        assertEquals(folderB.getAbsolutePath(), ok(activity, 3).getStringExtra("path"));

        ActivityPictures cancelled = open("/");
        // Cancel returns RESULT_CANCELED and finishes the chooser.
        cancelled.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void choosesSolidColours() throws Exception {
        ActivityPictures activity = open("/");
        // Menu item 4 switches to the palette, whose root path is "COLOR#".
        menu(activity, 4);
        Storage.Node colours = node(activity);
        assertEquals("COLOR#", colours.getPath());
        // The path returned for entry 6 must be exactly what the palette node gives for that
        // entry.
        tapEntry(activity, 6);
        String colour = ok(activity, 3).getStringExtra("path");
        assertEquals(colours.getPath(activity, 6), colour);
        // A colour path is the prefix followed by a signed integer.
        assertTrue(colour.matches("COLOR#-?\\d+"));

        // a colour start path opens the colours with it selected
        ActivityPictures again = open(colour);
        // The grid is drawn once before OK; with no tap, OK then returns the start colour, so the
        // start colour was the selection.
        grid(again).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(colour, ok(again, 3).getStringExtra("path"));
    }

    @Test
    public void whileTheFolderScanRuns() throws Exception {
        // from the colours back to the pictures: nothing is shown until the scan has opened a folder
        ActivityPictures colours = open("COLOR#");
        // From here on, media queries made off the main thread block until MediaGate.open.
        MediaGate.shut(picturesFolder);
        menu(colours, 0);
        // Switching back to pictures starts a scan, which is now held at the gate, and no node is
        // open in the meantime.
        assertTrue(await(MediaGate::waiting));
        assertNull(node(colours));
        MediaGate.open();
        // Once the gate opens, the scan finishes and the root shows A and B.
        assertTrue(await(() -> node(colours) != null && node(colours).countNodes() == 2));

        // a rotation closes the chooser, and the scan's dialog with it
        MediaGate.shut(picturesFolder);
        ActivityController<ActivityPictures> controller = Robolectric.buildActivity(ActivityPictures.class, intent("/")).setup();
        // The gate holds the new chooser's scan, so the latest dialog is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape finishes the chooser instead of rebuilding it.
        controller.configurationChange(landscape);
        assertTrue(controller.get().isFinishing());
        // Destroying the activity must dismiss the dialog it was showing.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        // Opening the gate releases the blocked scan, so no worker is left waiting after the test.
        MediaGate.open();
    }

    @Test
    public void settingsStoreTheChoiceForTheTappedDesktop() throws Exception {
        // The settings screen starts with the media-images permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FiveWallpapersSettings settings = Robolectric.buildActivity(FiveWallpapersSettings.class).setup().get();
        ListView list = settings.getListView();
        // The list fills in asynchronously, so the test waits for a row.
        assertTrue(await(() -> list.getChildCount() > 0));
        View row = list.getChildAt(0);
        // tap desktop 2 in the row
        tap(row, desktopX(row, 2, 0.5f), 10);

        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The chooser is started for desktop 2, the one that was tapped.
        assertEquals(2, request.intent.getIntExtra("screen-number", -1));
        ActivityPictures chooser = Robolectric.buildActivity(ActivityPictures.class, request.intent).setup().get();
        assertTrue(await(() -> node(chooser) != null && grid(chooser).getHeight() > 0));
        tapEntry(chooser, indexOf(chooser, node(chooser), folderB.getAbsolutePath()));
        // B has no child folders, so entry 0 is blue.
        tapEntry(chooser, 0);
        // The OK intent goes back to the settings screen as the chooser's result.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, ok(chooser, 2));

        // The settings screen stores the blue path as desktop 2's picture and redraws its
        // thumbnail, which is sampled at its middle.
        assertEquals(blue.getAbsolutePath(), Utils.getPrefPicture(Utils.getSharedPreferences(settings), 2, true));
        assertTrue(await(() -> Utilities.isSimilarColor(thumbnail(row, 2, 0.5f), 0xff0000ff)));
    }

    @Test
    public void randomPicturesOfAFolderAndOfThePalette() {
        List<String> pictures = Arrays.asList(red.getAbsolutePath(), green.getAbsolutePath());
        // A random pick from A is one of its two pictures, and the empty folder gives "".
        assertTrue(pictures.contains(Storage.getRandomPicture(context, folderA.getAbsolutePath())));
        assertEquals("", Storage.getRandomPicture(context, empty.getAbsolutePath()));
        String colour = Storage.getRandomPicture(context, "COLOR#");
        assertTrue(colour, colour.matches("COLOR#-?\\d+"));
        // A freshly built palette must contain the random colour among its entries.
        assertTrue(Storage.getStorage(context, 2).findPicture(context, colour) >= 0);
    }
}
