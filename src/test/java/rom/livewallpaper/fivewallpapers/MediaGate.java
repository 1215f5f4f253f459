package rom.livewallpaper.fivewallpapers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import rom.livewallpaper.stubs.MediaProvider;

/**
 * The media store behind a gate: while it is shut, queries from threads other than the main one
 * wait at it, so that a test can act while a worker is part way through a scan or a load.
 */
public final class MediaGate extends MediaProvider {

    private static CountDownLatch gate = new CountDownLatch(0);
    private static final AtomicInteger waiting = new AtomicInteger();

    /**
     * Registers the media store, holding the pictures under folder, with its gate shut.
     */
    static void shut(File folder) {
        gate = new CountDownLatch(1);
        Robolectric.setupContentProvider(MediaGate.class, "media").add(folder);
    }

    static boolean waiting() {
        return waiting.get() > 0;
    }

    static void open() {
        gate.countDown();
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
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
