package rom.livewallpaper.fivewallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import rom.livewallpaper.stubs.MediaProvider;

/**
 * The media store in front of a gate: while it is shut, queries from threads other than the main
 * one wait at it, so that a test can act while a worker is part way through a scan or a load.
 */
public final class MediaGate extends ContentProvider {

    private static MediaProvider media;
    private static CountDownLatch gate = new CountDownLatch(0);
    private static final AtomicInteger waiting = new AtomicInteger();

    /**
     * Puts the gate, shut, in front of the pictures under folder.
     */
    static void shut(File folder) {
        media = MediaProvider.setup(folder);
        gate = new CountDownLatch(1);
        Robolectric.setupContentProvider(MediaGate.class, "media");
    }

    static boolean waiting() {
        return waiting.get() > 0;
    }

    static void open() {
        gate.countDown();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            waiting.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                waiting.decrementAndGet();
            }
        }
        return media.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
