/*
 * Backs a Robolectric-registered media provider with an in-memory SQLite table filled by walking
 * picture folders.
 */
package rom.livewallpaper.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the media store's provider (authority "media"), which Robolectric lacks. It holds
 * the pictures of the folders its caller names in an in-memory SQLite table, answers queries on
 * content://media/external/images/media and opens content://media/external/images/media/<id>.
 */
public class MediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    /**
     * Registers the provider with Robolectric, holding every picture under folder.
     */
    public static MediaProvider setup(File folder) {
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        provider.add(folder);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " bucket_id INTEGER, date_modified INTEGER)");
        return true;
    }

    /**
     * Adds the pictures under folder and its subfolders, each with its folder's bucket.
     */
    public void add(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                add(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                values.put("bucket_id", folder.getAbsolutePath().hashCode());
                values.put("date_modified", file.lastModified() / 1000);
                db.insert("images", null, values);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real media provider, the uri is ignored, so every uri queries the one images
        // table.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("images", new String[] {"_data"}, "_id = ?",
                new String[] {Long.toString(ContentUris.parseId(uri))}, null, null, null)) {
            if (!cursor.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            // The mode argument is ignored, so files always open read-only.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null rather than a MIME type such as image/jpeg.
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
