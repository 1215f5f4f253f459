/*
 * Keeps one Picture per desktop screen, and loads each Picture's bitmaps on background Worker
 * threads. Every Picture has a main slot, which is shown, and a next slot, which is preloaded for
 * directory paths. getBitmap and prepare map any screen index onto the list and start loads.
 * Workers store results and notify registered listeners. Preference changes resize, rebuild or
 * reload pictures. All picture state is guarded by the Pictures monitor; the listener list has its
 * own lock. Nothing loads until setSize supplies a non-zero size.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Pictures implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final int clearColor = 0xff002233;
    /**
     * Shared 1x1 placeholder returned while no real bitmap is ready; BitmapReference.isEmpty
     * counts it as empty, so BitmapReference.recycle never recycles it.
     */
    public static final Bitmap emptyBitmap;
    private final Context context;
    private final SharedPreferences preferences;
    private int count;
    private int quality;
    /**
     * Interval in milliseconds after which a directory picture may swap to its preloaded bitmap. A
     * stored 0 becomes 1000 ms, and a negative value disables timed swaps in Picture.swap.
     */
    private long autoUpdate;
    /**
     * Indexed by screen number; initialize creates the entries and onSharedPreferenceChanged can
     * replace single ones.
     */
    private final List<Picture> pictures = new ArrayList<Picture>(16);
    private int width = 0;
    private int height = 0;
    /**
     * Screen last requested through getBitmap; release keeps the bitmaps of pictures near it and
     * recycles the rest.
     */
    private int currentPicture = -1;
    private final List<Listener> listeners = new ArrayList<Listener>();

    static {

        emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        emptyBitmap.setPixel(0, 0, clearColor);
    }

    public Pictures(final Context context, final SharedPreferences preferences) {

        preferences.registerOnSharedPreferenceChangeListener(this);

        this.context = context;
        this.preferences = preferences;
        this.count = Math.max(1, Utilities.getPrefDesktopCount(preferences));
        this.quality = Utilities.getPrefQuality(preferences);
        // Example: a stored value of 5 gives 5 * 60000 = 300000 ms.
        this.autoUpdate = (60L * 1000L) * Utilities.getPrefAutoUpdate(preferences);
        if (this.autoUpdate == 0) {

            this.autoUpdate = 1000L;
        }
    }

    synchronized boolean initialized() {

        return this.pictures.size() > 0;
    }

    /**
     * With initializeAll, every Picture is recycled and discarded, so each is rebuilt with the
     * current preferences and size. The list is then grown or shrunk to count: new pictures get
     * their index as screen, and pictures removed from the end are recycled first. Example: 3
     * pictures and count 5 adds screens 3 and 4.
     */
    public synchronized void initialize(final boolean initializeAll) {

        if (initializeAll) {

            for (Picture pic : this.pictures) {

                pic.recycle();
            }
            this.pictures.clear();
        }

        while (this.pictures.size() < this.count) {

            this.pictures.add(new Picture(this.pictures.size()));
        }

        while ((this.pictures.size() > this.count) && (this.count >= 0)) {

            final Picture pic = this.pictures.get(this.pictures.size() - 1);
            if (null != pic) {

                pic.recycle();
            }
            this.pictures.remove(this.pictures.size() - 1);
        }
    }

    public synchronized void onDestroy() {

        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public synchronized void setSize(final int width, final int height) {

        // Zero dimensions and unchanged sizes are ignored. A real change rebuilds all pictures,
        // because each one picks its path by orientation and loads its bitmaps at the stored size.
        if ((width != 0) && (height != 0) && ((this.width != width) || (this.height != height))) {

            this.width = width;
            this.height = height;

            initialize(true);
        }
    }

    public synchronized int count() {

        return this.count;
    }

    public synchronized int getQuality() {

        return this.quality;
    }

    public synchronized int getWidth() {

        return this.width;
    }

    public synchronized int getHeight() {

        return this.height;
    }

    /**
     * Wraps any index, including negatives, into 0..count-1; Java's % keeps the dividend's sign,
     * hence the correction. Example: count 3 and screen -1 give -1 % 3 = -1, then 2. Returns -1
     * when count is not positive.
     */
    public synchronized int getScreenNumber(final int screen) {

        if (this.count > 0) {

            int screenNumber = screen % this.count;
            if (screenNumber < 0) {

                screenNumber = screenNumber + this.count;
            }

            return screenNumber;
        } else {

            return -1;
        }
    }

    public synchronized boolean isRandom(final int screen) {

        final int screenNumber = getScreenNumber(screen);
        if (initialized() && (screenNumber >= 0) && (screenNumber < this.pictures.size())) {

            final Picture pic = this.pictures.get(screenNumber);
            if (null != pic) {

                // Directory pictures take each bitmap from Storage.getRandomPicture and preload a
                // next one.
                return pic.isDirectory;
            }
        }
        return false;
    }

    public synchronized boolean hasRandoms() {

        for (Picture pic : this.pictures) {

            if ((null != pic) && pic.isDirectory) {

                return true;
            }
        }

        return false;
    }

    public synchronized void prepare(final int screen, final boolean forward) {

        final int screenNumber = getScreenNumber(screen);
        if (initialized() && (screenNumber >= 0) && (screenNumber < this.pictures.size())) {

            final Picture pic = this.pictures.get(screenNumber);
            if (null != pic) {

                pic.prepare(forward);
            }
        }
    }

    /**
     * Records the screen as current. On a forward move it frees pictures more than 4 screens away,
     * then starts loading main, plus next for directories, when they are missing. Returns main, or
     * emptyBitmap while nothing is loaded. The first return of a loaded main stamps time, which
     * starts the countdown checked by Picture.swap.
     */
    public synchronized Bitmap getBitmap(final int screen, final boolean forward) {

        final int screenNumber = getScreenNumber(screen);

        if (initialized()) {

            this.currentPicture = screenNumber;

            if (forward) {

                release(4);
            }

            if (screenNumber >= 0) {

                final Picture pic = this.pictures.get(screenNumber);
                if (null != pic) {

                    pic.checkMain();
                }

                if (forward && (null != pic) && pic.isDirectory) {

                    pic.checkNext();
                }

                if ((pic != null) && !pic.bitmapMain.isEmpty()) {

                    if (pic.time == 0) {

                        pic.time = System.currentTimeMillis();
                    }

                    return pic.bitmapMain.bitmap();
                }
            }
        }

        return emptyBitmap;
    }

    public void onVisibilityChanged(final boolean visible) {

        if (!visible) {

            synchronized (this) {

                // When hidden, only the current picture and its immediate neighbours keep their
                // bitmaps.
                release(1);
            }
        }
    }

    /**
     * One bitmap slot plus a loading flag that stops a second Worker from starting for it; Picture
     * code changes it only while holding the Pictures monitor.
     */
    public static class BitmapReference {

        private StrongReference<Bitmap> bitmap = null;
        public boolean loading = false;

        public boolean isLoaded() {

            return ((bitmap != null) && (bitmap() != null));
        }

        public boolean isEmpty() {

            // Empty covers no holder, a cleared holder, the placeholder and a recycled bitmap;
            // isLoaded only needs a non-null bitmap.
            return ((bitmap == null) || (bitmap() == null) || (bitmap() == emptyBitmap) || bitmap().isRecycled());
        }

        /**
         * Exchanges holders, not bitmaps. After Picture.swap, the next slot therefore receives
         * main's recycled and cleared holder and reads as empty.
         */
        public void swap(final BitmapReference bitmap) {

            final StrongReference<Bitmap> previous = BitmapReference.this.bitmap;
            BitmapReference.this.bitmap = bitmap.bitmap;
            bitmap.bitmap = previous;
        }

        /**
         * Skipped when empty, so the placeholder and already recycled bitmaps are never recycled
         * again; clearing drops the holder's reference.
         */
        public void recycle() {

            if (!isEmpty()) {

                bitmap().recycle();
                BitmapReference.this.bitmap.clear();
            }
        }

        public Bitmap bitmap() {

            return BitmapReference.this.bitmap == null ? null : BitmapReference.this.bitmap.get();
        }
    }

    /**
     * One screen's image source: a path fixed at construction, a main slot and a next slot. time
     * holds when main was first returned, and 0 means it has not been shown yet.
     */
    public class Picture {

        private final String path;
        private final boolean isDirectory;
        private final int screen;
        private final BitmapReference bitmapMain = new BitmapReference();
        private final BitmapReference bitmapNext = new BitmapReference();
        private long time = 0;

        public Picture(final int screen) {

            this.screen = screen;
            // The orientation flag (height > width) is passed so portrait and landscape can map to
            // different paths.
            this.path = Utilities.getPrefPicture(Pictures.this.preferences,
                    screen, Pictures.this.height > Pictures.this.width);
            this.isDirectory = Storage.isDirectory(this.path);
        }

        String getNextPath() {

            return this.isDirectory ? Storage.getRandomPicture(Pictures.this.context, this.path) : this.path;
        }

        void recycle() {

            synchronized (Pictures.this) {

                this.bitmapMain.recycle();
            }
            synchronized (Pictures.this) {

                this.bitmapNext.recycle();
            }
        }

        /**
         * First starts preloading next if needed. Next is promoted when it is loaded, main has
         * been shown (time > 0), and either the move is forward or the interval has elapsed.
         * Example: with interval 60000, main shown at t and a call at t+61000, the swap happens.
         */
        void swap(final boolean forward) {

            synchronized (Pictures.this) {

                checkNext();

                long scrollTimer = Pictures.this.autoUpdate;
                if (this.bitmapNext.isLoaded() && (this.time > 0)
                        && (forward
                || ((scrollTimer >= 0)
                && (System.currentTimeMillis() - this.time >= scrollTimer)))
                ) {

                    // A missing main is left for checkMain to load instead of being replaced;
                    // resetting time restarts the countdown at the next getBitmap.
                    if (this.bitmapMain.isLoaded()) {

                        this.bitmapMain.recycle();
                        this.bitmapMain.swap(this.bitmapNext);

                        this.time = 0;
                    }
                }
            }
        }

        void prepare(boolean forward) {

            synchronized (Pictures.this) {

                // Swapping first lets checkMain see the promoted bitmap, so it loads only if main
                // is still empty.
                swap(forward);
                checkMain();
            }
        }

        void checkMain() {

            synchronized (Pictures.this) {

                // A Worker resets loading to false when it stores a bitmap or catches
                // IllegalArgumentException.
                if (!this.bitmapMain.loading && this.bitmapMain.isEmpty()) {

                    this.bitmapMain.loading = true;

                    new Worker(this.bitmapMain).start();
                }
            }
        }

        void checkNext() {

            synchronized (Pictures.this) {

                // Only directories preload, since a single file path would yield the same image
                // again.
                if (this.isDirectory
                        && !this.bitmapNext.loading && this.bitmapNext.isEmpty()) {

                    this.bitmapNext.loading = true;

                    new Worker(this.bitmapNext).start();
                }
            }
        }

        /**
         * Loads a bitmap for this picture in the background and stores it in the given reference.
         */
        private final class Worker extends Thread {

            private final BitmapReference reference;

            public Worker(final BitmapReference reference) {

                this.reference = reference;
            }

            @Override
            public void run() {

                try {

                    // Short wait before loading; an interrupt just ends it early.
                    sleep(200);

                } catch (InterruptedException e) {
                }

                String nextPath;
                final int screen;

                synchronized (Pictures.this) {

                    // Size, screen and path are read under the lock; without a size, no load is
                    // attempted.
                    if ((Pictures.this.width <= 0) || (Pictures.this.height <= 0)) {

                        return;
                    }

                    screen = Picture.this.screen;
                    nextPath = getNextPath();
                }

                try {

                    // Loading runs outside the lock, so other callers are not blocked while a
                    // bitmap is produced.
                    Bitmap bitmap = Utilities.loadDesktopBitmap(Pictures.this.context, Pictures.this.preferences,
                            screen, nextPath,
                            Pictures.this.width, Pictures.this.height,
                            Pictures.this.quality > 0, -1, 0.0f);
                    synchronized (Pictures.this) {

                        // Whatever the slot held is recycled before the new bitmap is stored and
                        // loading is cleared.
                        this.reference.recycle();
                        this.reference.bitmap = new StrongReference<Bitmap>(bitmap);
                        this.reference.loading = false;
                    }

                    // Listeners run on this Worker thread, after the Pictures monitor is released.
                    onPictureLoaded(screen);

                } catch (IllegalArgumentException e) {

                    // Only IllegalArgumentException is handled; clearing loading lets a later
                    // checkMain or checkNext retry.
                    synchronized (Pictures.this) {

                        this.reference.loading = false;
                    }
                }
            }
        }
    }

    /**
     * Mutable holder whose clear nulls the value while the holder stays, a state
     * BitmapReference.isEmpty treats as empty.
     */
    private static class StrongReference<T> {

        T reference;

        public StrongReference(final T reference) {

            this.reference = reference;
        }

        public void clear() {

            this.reference = null;
        }

        public T get() {

            return this.reference;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        int screen;
        String hash;

        // Dispatches on the changed key. The desktop count resizes the list and keeps existing
        // pictures. Position, set and quality rebuild all pictures, and quality also notifies
        // listeners. Auto update only recomputes the interval. Per-screen and per-path keys reload
        // matching pictures.
        synchronized (this) {

            if (key.equals(Utilities._prefs_desktops)) {

                this.count = Utilities.getPrefDesktopCount(sharedPreferences);
                initialize(false);

            } else if (key.equals(Utilities._prefs_position)) {

                initialize(true);

            } else if (key.equals(Utilities._prefs_set)) {

                initialize(true);

            } else if (key.equalsIgnoreCase(Utilities._prefs_quality)) {

                this.quality = Utilities.getPrefQuality(sharedPreferences);
                initialize(true);
                onQualityChanged(quality);

            } else if (key.equalsIgnoreCase(Utilities._prefs_auto)) {

                this.autoUpdate = (60L * 1000L) * Utilities.getPrefAutoUpdate(sharedPreferences);
                if (this.autoUpdate == 0) {

                    this.autoUpdate = 1000L;
                }

            } else {

                String startKey;
                int sep;

                if (key.startsWith(startKey = Utilities._prefs_picture_prefix)) {

                    // Checked after the general prefix matches, so a key with the longer landscape
                    // prefix strips that prefix and leaves the number.
                    if (key.startsWith(Utilities._prefs_picture_landscape_prefix)) {

                        startKey = Utilities._prefs_picture_landscape_prefix;
                    }
                    // The screen is parsed from the digits after the prefix up to '#', or to the
                    // end; anything after '#' is ignored.
                    sep = key.indexOf('#');
                    if (sep < 0) {

                        screen = Integer.parseInt(key.substring(startKey.length()));

                    } else {

                        screen = Integer.parseInt(key.substring(startKey.length(), sep));
                    }

                    // Indices outside the current list are ignored.
                    if ((screen >= 0) && (screen < this.pictures.size())) {

                        Picture pic = this.pictures.get(screen);
                        if (null != pic) {

                            pic.recycle();
                        }

                        // A new Picture re-reads the path and directory flag; prepare(false) then
                        // starts loading main.
                        this.pictures.set(screen, new Picture(screen));
                        this.pictures.get(screen).prepare(false);
                    }

                } else if (key.startsWith(startKey = Utilities._prefs_settings_portrait_prefix)) {

                    // The suffix is compared with Utilities.hash of each picture's path, so every
                    // screen using that path reloads.
                    hash = key.substring(startKey.length());
                    for (int i = 0; i < this.pictures.size(); i++) {

                        Picture pic = this.pictures.get(i);
                        if ((null != pic) && hash.equals(Utilities.hash(pic.path))) {

                            pic.recycle();
                            pic.prepare(false);
                        }
                    }

                } else if (key.startsWith(startKey = Utilities._prefs_settings_landscape_prefix)) {

                    hash = key.substring(startKey.length());
                    for (int i = 0; i < this.pictures.size(); i++) {

                        Picture pic = this.pictures.get(i);
                        if ((null != pic) && hash.equals(Utilities.hash(pic.path))) {

                            pic.recycle();
                            pic.prepare(false);
                        }
                    }

                } else if (key.startsWith(startKey = Utilities._prefs_screen_portrait_prefix)) {

                    // Same parsing as picture keys, but the existing Picture and its path are
                    // kept, and only its bitmaps are reloaded.
                    sep = key.indexOf('#');
                    if (sep < 0) {

                        screen = Integer.parseInt(key.substring(startKey.length()));

                    } else {

                        screen = Integer.parseInt(key.substring(startKey.length(), sep));
                    }

                    if ((screen >= 0) && (screen < this.pictures.size())) {

                        Picture pic = this.pictures.get(screen);
                        if (null != pic) {

                            pic.recycle();
                            pic.prepare(false);
                        }
                    }

                } else if (key.startsWith(startKey = Utilities._prefs_screen_landscape_prefix)) {

                    sep = key.indexOf('#');
                    if (sep < 0) {

                        screen = Integer.parseInt(key.substring(startKey.length()));

                    } else {

                        screen = Integer.parseInt(key.substring(startKey.length(), sep));
                    }

                    if ((screen >= 0) && (screen < this.pictures.size())) {

                        Picture pic = this.pictures.get(screen);
                        if (null != pic) {

                            pic.recycle();
                            pic.prepare(false);
                        }
                    }
                }
            }
        }
    }

    public interface Listener {

        public void onPictureLoaded(int picture);

        public void onQualityChanged(int quality);
    }

    /**
     * The listener list is locked separately from the Pictures monitor.
     */
    public void registerEngine(final Listener listener) {

        synchronized (this.listeners) {

            this.listeners.add(listener);
        }
    }

    public void unregisterEngine(final Listener listener) {

        synchronized (this.listeners) {

            this.listeners.remove(listener);
        }
    }

    /**
     * Called from onSharedPreferenceChanged, so listeners run while the Pictures monitor is also
     * held.
     */
    private void onQualityChanged(final int quality) {

        synchronized (this.listeners) {

            for (int i = 0; i < this.listeners.size(); i++) {

                this.listeners.get(i).onQualityChanged(quality);
            }
        }
    }

    private void onPictureLoaded(final int screen) {

        synchronized (this.listeners) {

            for (int i = 0; i < this.listeners.size(); i++) {

                this.listeners.get(i).onPictureLoaded(screen);
            }
        }
    }

    /**
     * Recycles bitmaps of pictures outside [currentPicture - dist, currentPicture + dist].
     * Example: with current 6 and dist 4, only 2..10 keep their bitmaps. Pictures stay in the list
     * and reload through checkMain when requested again.
     */
    private synchronized void release(final int dist) {

        for (int i = 0; i < this.pictures.size(); i++) {

            if ((i < this.currentPicture - dist) || (i > this.currentPicture + dist)) {

                this.pictures.get(i).recycle();
            }
        }
    }
}
