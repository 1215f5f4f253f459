/*
 * Keeps a bounded, least-recently-used map from path to thumbnail and loads missing entries on
 * background threads. A null value marks a load in progress and a holder marks a finished one, and
 * every access and update happens under the cache's lock. Evicted or discarded bitmaps are
 * recycled, except the shared 1x1 bitmap that stands in for a failed load.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

    private static final Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final LinkedHashMap<String, BitmapHolder> table;

    static class BitmapHolder {
        final Bitmap bitmap;

        BitmapHolder (Bitmap bitmap) {
            // A null load is stored as the shared bitmap, so a failed path stays cached and add
            // does not request it again.
            this.bitmap = bitmap != null ? bitmap : empty;
        }

        void recycle() {
            if (bitmap != null && bitmap != empty)
                bitmap.recycle();
        }
    }

    interface Listener {
        void onLoad(int session, int index);
    }

    BitmapCache (int rooms) {
        // Access-ordered, so each get moves an entry to the end and the eldest entry is the least
        // recently used.
        table = new LinkedHashMap<String, BitmapHolder>(rooms, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BitmapHolder> eldest) {
                // Eviction happens once the size reaches rooms after a put, so at most rooms - 1
                // entries remain. With rooms 4, adding the fourth entry evicts the eldest.
                if (size() >= rooms) {
                    BitmapHolder bitmapHolder = eldest.getValue();
                    if (bitmapHolder != null)
                        bitmapHolder.recycle();
                    return true;
                }
                return false;
            }
        };
    }

    synchronized boolean contains(String label) {
        return table.containsKey(label);
    }

    synchronized BitmapHolder get(String label) {
        return table.get(label);
    }

    synchronized void add(
            final Context context,
            final Listener listener,
            final int session,
            final int index,
            final int size,
            final String path,
            final Uri uri) {
        // A path already present, whether loaded or pending, is not requested again.
        if (table.containsKey(path))
            return;
        table.put(path, null);

        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = Storage.loadThumbnail(context, size, path, uri);
                BitmapHolder bitmapHolder = new BitmapHolder(bitmap);
                synchronized (BitmapCache.this) {
                    // If the entry was cleared or evicted meanwhile, the bitmap is recycled
                    // instead. The listener runs while the cache lock is held.
                    if (table.containsKey(path)) {
                        table.put(path, bitmapHolder);
                        listener.onLoad(session, index);
                    } else {
                        bitmapHolder.recycle();
                    }
                }
            }
        }.start();
    }

    synchronized void clear() {
        for (Map.Entry<String, BitmapHolder> entry : table.entrySet()) {
            BitmapHolder holder = entry.getValue();
            if (holder != null)
                holder.recycle();
        }
        table.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Recycles every cached bitmap when the cache is collected.
        clear();
    }
}
