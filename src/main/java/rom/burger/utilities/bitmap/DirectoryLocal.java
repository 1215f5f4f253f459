/*
 * Lists the device's pictures under a folder path through a MediaStore cursor, as one directory of
 * the Storage tree. build reads every picture under this node's path grouped by bucket, adds a
 * child node for each folder, counts its pictures and then sums the counts upward with sync. Each
 * directory opens its own cursor with open, filtered by path prefix and ordered by a sort code,
 * and the move methods and getters read the current row by PROJECTION column index. Cursor, count
 * and position are guarded by the object's lock, and a closed cursor is reopened with the last
 * order used.
 */
package rom.burger.utilities.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;

public class DirectoryLocal extends Storage.Directory
{
    /**
     * Storage roots found by the last build, shared by every instance: index 0 is shown as Local
     * Storage and index 1, when present, as SD Card.
     */
    private static File[] ROOTS = new File[0];
    /**
     * Columns are read by index: 0 is the file path, 1 the display name, 2 the bucket id and 3 the
     * row id.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media._ID
    };

    private static final Comparator<Path> FileComparatorNameDesc = (a, b) ->
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return b.compareTo(a);
        }
        else
        {
            return b.toString().compareTo(a.toString());
        }
    };

    private static final Comparator<Path> FileComparatorNameAsc = (a, b) ->
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return a.compareTo(b);
        }
        else
        {
            return a.toString().compareTo(b.toString());
        }
    };

    private static final Comparator<Path> FileComparatorDateDesc = (a, b) ->
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return Long.compare(b.toFile().lastModified(), a.toFile().lastModified());
        }
        else
        {
            return 0;
        }
    };

    private static final Comparator<Path> FileComparatorDateAsc = (a, b) ->
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return Long.compare(a.toFile().lastModified(), b.toFile().lastModified());
        }
        else
        {
            return 0;
        }
    };

    public DirectoryLocal(final Storage.Node p_node)
    {
        super(p_node);
    }

    private Cursor _cursor = null;
    private int _countPictures = 0;
    private int _position = -1;
    /**
     * 0xFF00 matches no sort code, so reopening before any open uses the provider's default order.
     */
    private int _order = 0xFF00;

    private void checkCursor(final Context p_context)
    {
        // In practice this only reopens a closed cursor, because every caller returns early when
        // the cursor is null.
        if (this._cursor == null || this._cursor.isClosed())
        {
            this.tryOpenCursor(p_context, this._order);
        }
    }

    @Override
    synchronized int getCount(final Context p_context)
    {
        // Returns the cached count without touching the cursor, so the count stays available after
        // close.
        return this._countPictures;
    }

    @Override
    synchronized boolean moveToFirst(final Context p_context)
    {
        if (this._cursor != null)
        {
            checkCursor(p_context);

            // _position moves only within the count, while the cursor's own result is what gets
            // returned.
            if (this._countPictures > 0)
            {
                this._position = 0;
            }

            return this._cursor.moveToFirst();
        }

        return false;
    }

    @Override
    synchronized boolean moveToNext(final Context p_context)
    {
        if (this._cursor != null)
        {
            checkCursor(p_context);

            // E.g. with count 3 and position 2 the position stays 2, and the cursor's moveToNext
            // returns false.
            if (this._countPictures > this._position + 1)
            {
                ++this._position;
            }

            return this._cursor.moveToNext();
        }

        return false;
    }

    @Override
    synchronized boolean moveToPosition(final Context p_context, final int p_index)
    {
        if (this._cursor != null)
        {
            checkCursor(p_context);

            if (this._countPictures > p_index)
            {
                this._position = p_index;
            }

            return this._cursor.moveToPosition(p_index);
        }

        return false;
    }

    @Override
    synchronized String getName(final Context p_context)
    {
        if (this._cursor != null)
        {
            checkCursor(p_context);
            // A null display name comes back as an empty string.
            return this._cursor.isNull(1) ? "" : this._cursor.getString(1);
        }

        return "";
    }

    @Override
    synchronized String getPath(final Context p_context)
    {
        // Errors reading the row, such as a cursor past its end, are logged and give an empty
        // path.
        try
        {
            if (this._cursor != null)
            {
                checkCursor(p_context);
                return this._cursor.isNull(0) ? "" : this._cursor.getString(0);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    synchronized Uri getUri(final Context p_context)
    {
        if (this._cursor != null)
        {
            checkCursor(p_context);
            // The content URI is built from the row id in column 3.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this._cursor.getString(3));
        }

        return Uri.EMPTY;
    }

    @Override
    String getDefaultPath()
    {
        return "/";
    }

    @Override
    synchronized String getHumanReadablePath(final String p_path)
    {
        String path = p_path;

        if (ROOTS.length > 0)
        {
            // E.g. with root /storage/emulated/0, the path /storage/emulated/0/DCIM becomes Local
            // Storage/DCIM.
            path = p_path.replace(ROOTS[0].getAbsolutePath(), "Local Storage");
        }

        if (ROOTS.length > 1)
        {
            path = path.replace(ROOTS[1].getAbsolutePath(), "SD Card");
        }

        return path;
    }

    @Override
    synchronized String getHumanReadableName(final String p_path)
    {
        String name = new File(p_path).getName();

        // Only a path equal to a root, ignoring case, is renamed; other paths keep their last
        // segment.
        if (ROOTS.length > 0 && p_path.equalsIgnoreCase(ROOTS[0].getAbsolutePath()))
        {
            name = "Local Storage";
        }
        else if (ROOTS.length > 1 && p_path.equalsIgnoreCase(ROOTS[1].getAbsolutePath()))
        {
            name = "SD Card";
        }

        return name;
    }

    synchronized void open(final Context p_context, final int p_order)
    {
        this.tryOpenCursor(p_context, p_order);
    }

    synchronized void close()
    {
        // Drops the cursor; counts stay cached, and the next open queries again.
        if (this._cursor != null)
        {
            this._cursor.close();
            this._cursor = null;
        }
    }

    @Override
    int displayColumns()
    {
        return 3;
    }

    synchronized void build(final Context p_context)
    {
        // Fills ROOTS, which the human-readable methods need.
        ROOTS = getRoots(p_context);

        int bucket = -1;
        Storage.Node current = null;

        // Order by bucket so pictures of one folder come together
        if (this.tryOpenCursor(p_context, 0xFE00))
        {
            try
            {
                Storage.Node root = this.getNode();

                // The do-while begins on the first row, because tryOpenCursor returns true only
                // after moveToFirst succeeds.
                do
                {
                    // The bucket sort keeps rows of one bucket adjacent, so a new id means a new
                    // folder; e.g. buckets 5, 5, 7 give one folder with 2 pictures and one with 1.
                    if (bucket == this._cursor.getInt(2))
                    {
                        if (current != null)
                        {
                            ((DirectoryLocal) current.getDirectory())._countPictures++;
                        }
                    }
                    else
                    {
                        // The folder node is named after the parent directory of the bucket's
                        // first picture.
                        String folder = new File(this._cursor.getString(0)).getParentFile().getAbsolutePath();
                        // Create new node
                        current = this.getNode().newNode(folder);

                        // Add node to current root
                        root.addNode(current);

                        // First picture of the bucket
                        ((DirectoryLocal) current.getDirectory())._countPictures = 1;

                        // Toggle current bucket
                        bucket = this._cursor.getInt(2);
                    }
                }
                while (this._cursor.moveToNext());

                // Call sync after close. The root's own count already holds every row, so it
                // starts again from 0 and sync adds the folders' counts up to the same total.
                this._cursor.close();
                this._countPictures = 0;
                this.sync();
            }
            catch (Exception ex)
            {
                // On failure the cursor is closed and dropped; folder nodes and counts built up to
                // that point stay as they are.
                ex.printStackTrace();

                if (this._cursor != null)
                {
                    if (!this._cursor.isClosed())
                    {
                        this._cursor.close();
                    }

                    this._cursor = null;
                }
            }
        }
    }

    /**
     * Add the picture counts of child nodes to their parents
     */
    void sync()
    {
        // Works depth first: children add their totals to this node before it adds its own total
        // to its parent, so each parent ends with the sum over its subtree.
        final Storage.Node node = this.getNode();

        for (int i = 0; i < node.countNodes(); ++i)
        {
            ((DirectoryLocal) node.getNode(i).getDirectory()).sync();
        }

        if (node.getParent() != null)
        {
            ((DirectoryLocal) node.getParent().getDirectory())._countPictures += this._countPictures;
        }
    }

    public static Uri pathToUri(Context p_context, String p_path)
    {
        Uri preview = Uri.EMPTY;
        Cursor cursor = null;

        try
        {
            // The picture itself, or a picture under the folder; as in tryOpenCursor, the
            // separator keeps sibling folders such as /a/bc out of /a/b.
            cursor = p_context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, MediaStore.Images.Media.DATA + " = ? OR " + MediaStore.Images.Media.DATA + " LIKE ?",
                    new String[]{p_path, p_path + (p_path.endsWith("/") ? "%" : "/%")}, null);
            // Picks a random row from 0 to count - 1; with no rows, moveToPosition fails,
            // getString throws and the method returns Uri.EMPTY.
            int count = (int) (cursor.getCount() * Math.random());

            cursor.moveToPosition(count);
            preview = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(3));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The cursor is closed on both the success and the failure path.
        if (cursor != null)
        {
            cursor.close();
        }

        return preview;
    }

    private boolean tryOpenCursor(final Context p_context, final int p_order)
    {
        Log.i("open", "MediaLibrary " + this.getNode().getPath());

        final String path = this.getNode().getPath();
        boolean res = false;

        // A null or empty path leaves any current cursor untouched and returns false.
        if (path != null && !path.isEmpty())
        {
            String sortOrder = null;

            // The old cursor is closed before the query, so a failed query leaves no cursor open.
            if (this._cursor != null)
            {
                this._cursor.close();
                this._cursor = null;
            }

            try
            {
                final ContentResolver cr = p_context.getContentResolver();

                // E.g. /storage/emulated/0/DCIM gives /storage/emulated/0/DCIM/%, which also
                // matches pictures in its subfolders; the separator keeps out sibling folders with
                // longer names.
                final String pattern = path + (path.endsWith("/") ? "%" : "/%");

                // Sort codes: 0 gives newest first, 0x100 oldest first, 0x200 name descending,
                // 0x300 name ascending and 0xFE00 by bucket; any other code keeps the provider's
                // default order.
                switch (p_order)
                {
                    case 0:
                        sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
                        break;

                    case 0x100:
                        sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
                        break;

                    case 0x200:
                        sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
                        break;

                    case 0x300:
                        sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
                        break;

                    case 0xFE00:
                        sortOrder = MediaStore.Images.Media.BUCKET_ID + " ASC";
                        break;

                    default:
                        sortOrder = null;
                        break;
                }

                if (null != cr)
                {
                    this._cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, MediaStore.Images.Media.DATA + " LIKE ?",
                            new String[]{pattern}, sortOrder);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Check cursor
            if (this._cursor != null)
            {
                // After a query the position is reset to -1 while the cursor sits on the first
                // row; the result is false when there are no rows.
                this._order = p_order;
                this._position = -1;
                this._countPictures = this._cursor.getCount();
                res = this._cursor.moveToFirst();
            }
        }

        return res;
    }

    private static File[] getRoots(final Context p_context)
    {
        final File[] cached = ContextCompat.getExternalCacheDirs(p_context);
        final File[] res = new File[cached.length];

        for (int i = 0; i < cached.length; ++i)
        {
            File cacheFolder = cached[i];

            // Step up from the app cache folder to the storage root
            for (int cd = 0; cd < 4 && cacheFolder != null; ++cd)
            {
                // Four steps up from an app cache folder under /storage/emulated/0/Android/data
                // reach /storage/emulated/0.
                cacheFolder = cacheFolder.getParentFile();
            }

            res[i] = cacheFolder;
        }

        // If the primary cache folder is missing, the root falls back to the primary external
        // storage directory.
        if (res[0] == null)
        {
            res[0] = Environment.getExternalStorageDirectory();
        }

        // At most two roots are kept, and the second only when its folder was found.
        return res.length > 1 ? res[1] != null ? new File[]{res[0], res[1]} : new File[]{res[0]} : new File[]{res[0]};
    }
}
