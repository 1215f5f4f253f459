/*
 * Gives one way of walking two picture sources. getStorage makes a root Node and calls its
 * Directory's build before returning it. Each Node numbers its entries with child nodes first and
 * the Directory's pictures after them. It turns an entry index into a Directory position before it
 * reads a name, path or Uri. A Directory is read like a cursor, so open must come before counting
 * or reading and close after it, as getRandomPicture does. The static helpers branch on whether a
 * path is a colour path, and getThumbnail and onDestroy guard the shared cache with the class
 * lock.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture sources: local pictures of the media store (type 0) and solid colours (type 2), each
 * a tree of Nodes whose Directory lists the pictures of one folder. Thumbnails are shared through
 * one cache.
 */
public final class Storage
{
    /**
     * The Node constructor gives a DirectoryLocal to every other type, so 0 is just the value
     * passed here for pictures.
     */
    private static final int TYPE_COLORS = 2;
    /**
     * Passed to the BitmapCache constructor when the shared cache is created.
     */
    private static final int THUMBNAILS = 48;

    /**
     * Created on the first getThumbnail call and dropped by onDestroy; both are synchronized on
     * the class, so a thumbnail request never runs while the cache is being cleared.
     */
    private static BitmapCache _thumbnails = null;

    private Storage()
    {
    }

    public static boolean isColor(final String p_path)
    {
        // getUri, isDirectory and getRandomPicture all choose their branch from this test.
        return DirectoryPalette.isColor(p_path);
    }

    /**
     * The root of a storage kind with its folders built.
     */
    public static Node getStorage(final Context p_context, final int p_type)
    {
        // A null path makes the Node take its Directory's default path, and the root is built
        // before it is handed out.
        final Node root = new Node(p_type, null);
        root.getDirectory().build(p_context);
        return root;
    }

    /**
     * The cached thumbnail, or null while there is none. With p_load a missing one starts loading
     * and p_listener hears when it is in.
     */
    public static synchronized Bitmap getThumbnail(final Context p_context, final String p_path, final Uri p_uri,
                                                   final int p_session, final int p_index, final int p_size,
                                                   final boolean p_load, final BitmapCache.Listener p_listener)
    {
        // Also recreates the cache after onDestroy has dropped it.
        if (_thumbnails == null)
        {
            _thumbnails = new BitmapCache(THUMBNAILS);
        }

        // The lookup is by path alone; the Uri, session, index and size matter only when a load is
        // started.
        final BitmapCache.BitmapHolder holder = _thumbnails.get(p_path);
        if (holder != null)
        {
            return holder.bitmap;
        }

        if (p_load)
        {
            // This call still returns null; a later call returns the bitmap once the cache holds
            // it.
            _thumbnails.add(p_context, p_listener, p_session, p_index, p_size, p_path, p_uri);
        }

        return null;
    }

    static Bitmap loadThumbnail(final Context p_context, final int p_size, final String p_path, final Uri p_uri)
    {
        // Only reorders the arguments for Utilities, which takes the size last.
        return Utilities.loadThumbnail(p_context, p_path, p_uri, p_size);
    }

    public static Uri getUri(final Context p_context, final String p_path)
    {
        // A colour has no media Uri, so it gets Uri.EMPTY.
        return isColor(p_path) ? Uri.EMPTY : DirectoryLocal.pathToUri(p_context, p_path);
    }

    /**
     * True for the palette and for a folder, whose pictures are shown at random.
     */
    public static boolean isDirectory(final String p_path)
    {
        // A colour path is a folder only when it is the palette itself; any other path is checked
        // on the file system.
        return isColor(p_path) ? DirectoryPalette.isPalette(p_path) : new File(p_path).isDirectory();
    }

    /**
     * A random colour of the palette, or a random picture under a folder; "" when there is none.
     */
    public static String getRandomPicture(final Context p_context, final String p_path)
    {
        // This node is never built, so it has no child nodes and entry i is picture i. Opening
        // with order 0 and closing in the finally keeps open and close paired even if counting
        // throws.
        final Node node = new Node(isColor(p_path) ? TYPE_COLORS : 0, p_path);
        node.open(p_context, 0);
        try
        {
            final int count = node.countPictures(p_context);
            // Math.random() is below 1, so with count 3 the index is 0, 1 or 2 and never count
            // itself.
            return count > 0 ? node.getPath(p_context, (int) (Math.random() * count)) : "";
        }
        finally
        {
            node.close();
        }
    }

    public static synchronized void onDestroy()
    {
        // The next getThumbnail then creates a fresh, empty cache.
        if (_thumbnails != null)
        {
            _thumbnails.clear();
            _thumbnails = null;
        }
    }

    /**
     * A folder of one storage kind. Its entries are numbered child folders first, then pictures.
     */
    public static final class Node
    {
        private final int _type;
        private final String _path;
        private final Directory _directory;
        /**
         * Child nodes in the order addNode received them; their positions are the entry indices 0
         * to countNodes()-1.
         */
        private final List<Node> _nodes = new ArrayList<>();
        /**
         * Set only by addNode; null for a root and for the node made by getRandomPicture.
         */
        private Node _parent = null;

        private Node(final int p_type, final String p_path)
        {
            this._type = p_type;
            // The Directory gets this node before _path is assigned, so _path can fall back to the
            // Directory's default path.
            this._directory = p_type == TYPE_COLORS ? new DirectoryPalette(this) : new DirectoryLocal(this);
            this._path = p_path != null ? p_path : this._directory.getDefaultPath();
        }

        public String getPath()
        {
            return this._path;
        }

        public Node getParent()
        {
            return this._parent;
        }

        Directory getDirectory()
        {
            return this._directory;
        }

        Node newNode(final String p_path)
        {
            // Children keep the parent's type, so a colour tree never gets a local folder below
            // it.
            return new Node(this._type, p_path);
        }

        synchronized void addNode(final Node p_node)
        {
            // Setting the parent and adding the child happen under the same lock that countNodes
            // and getNode take.
            p_node._parent = this;
            this._nodes.add(p_node);
        }

        public synchronized int countNodes()
        {
            return this._nodes.size();
        }

        public synchronized Node getNode(final int p_index)
        {
            return this._nodes.get(p_index);
        }

        /**
         * The deepest folder that is p_path or holds it; this node when none does.
         */
        public Node find(final String p_path)
        {
            Node found = null;

            if (p_path != null)
            {
                for (int i = 0; i < this.countNodes(); ++i)
                {
                    final Node node = this.getNode(i);
                    // The added "/" keeps a sibling with a longer name from matching:
                    // "/P/AB/x.jpg" does not match "/P/A". Of several matches the longest path
                    // wins.
                    if ((p_path.equals(node._path) || p_path.startsWith(node._path + "/"))
                            && (found == null || node._path.length() > found._path.length()))
                    {
                        found = node;
                    }
                }
            }

            // Descends from the best child. For "/P/A/x.jpg" under children "/P/A" and "/P/B" it
            // moves to "/P/A" and, with no deeper match there, returns it. A null path or no match
            // returns this node.
            return found == null ? this : found.find(p_path);
        }

        public void open(final Context p_context, final int p_order)
        {
            this._directory.open(p_context, p_order);
        }

        public void close()
        {
            this._directory.close();
        }

        public int count(final Context p_context)
        {
            // With 2 child nodes and 3 pictures, entries 0 and 1 are nodes and entries 2 to 4 are
            // pictures.
            return this.countNodes() + this.countPictures(p_context);
        }

        public int countPictures(final Context p_context)
        {
            return this._directory.getCount(p_context);
        }

        public boolean isNode(final int p_index)
        {
            return p_index < this.countNodes();
        }

        public String getPath(final Context p_context, final int p_index)
        {
            if (this.isNode(p_index))
            {
                return this.getNode(p_index)._path;
            }

            // A failed move yields "" instead of the path at the previous position.
            return this.moveTo(p_context, p_index) ? this._directory.getPath(p_context) : "";
        }

        public String getName(final Context p_context, final int p_index)
        {
            if (this.isNode(p_index))
            {
                final Node node = this.getNode(p_index);
                // A child's name comes from the child's own Directory, given the child's path.
                return node._directory.getHumanReadableName(node._path);
            }

            return this.moveTo(p_context, p_index) ? this._directory.getName(p_context) : "";
        }

        public Uri getUri(final Context p_context, final int p_index)
        {
            // Nodes, and positions the Directory can't reach, both get Uri.EMPTY.
            if (!this.isNode(p_index) && this.moveTo(p_context, p_index))
            {
                return this._directory.getUri(p_context);
            }

            return Uri.EMPTY;
        }

        /**
         * The entry index of the picture with that path, or -1.
         */
        public int findPicture(final Context p_context, final String p_path)
        {
            // The null check sits in the loop condition, so a null path returns -1 without moving
            // the Directory.
            for (int i = 0, n = this.countPictures(p_context); p_path != null && i < n; ++i)
            {
                if (this._directory.moveToPosition(p_context, i) && p_path.equals(this._directory.getPath(p_context)))
                {
                    // Turns position i back into an entry index: with 2 child nodes, picture 1 is
                    // entry 3.
                    return this.countNodes() + i;
                }
            }

            return -1;
        }

        public int displayColumns()
        {
            return this._directory.displayColumns();
        }

        public String getHumanReadablePath()
        {
            return this._directory.getHumanReadablePath(this._path);
        }

        private boolean moveTo(final Context p_context, final int p_index)
        {
            // Entry 5 with 2 child nodes reads Directory position 3.
            return this._directory.moveToPosition(p_context, p_index - this.countNodes());
        }
    }

    /**
     * The pictures of one Node, read through a cursor-like position.
     */
    public abstract static class Directory
    {
        /**
         * The Node that owns this Directory, set once at construction.
         */
        private final Node _node;

        Directory(final Node p_node)
        {
            this._node = p_node;
        }

        Node getNode()
        {
            return this._node;
        }

        abstract int getCount(final Context p_context);

        abstract boolean moveToFirst(final Context p_context);

        abstract boolean moveToNext(final Context p_context);

        /**
         * Node passes positions counted from the first picture, not entry indices; getName,
         * getPath and getUri then read the picture at the current position.
         */
        abstract boolean moveToPosition(final Context p_context, final int p_index);

        abstract String getName(final Context p_context);

        abstract String getPath(final Context p_context);

        abstract Uri getUri(final Context p_context);

        abstract String getDefaultPath();

        abstract String getHumanReadablePath(final String p_path);

        abstract String getHumanReadableName(final String p_path);

        abstract void open(final Context p_context, final int p_order);

        abstract void close();

        abstract int displayColumns();

        /**
         * getStorage calls this once on each new root before returning it.
         */
        abstract void build(final Context p_context);
    }
}
