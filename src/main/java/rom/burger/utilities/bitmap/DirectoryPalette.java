/*
 * Serves a fixed table of colors through the same Storage.Directory interface that DirectoryLocal
 * uses for pictures. Each entry's path is COLOR# followed by the color int in decimal, and
 * getColor parses that number back. The position is just an index into the table, and build, open
 * and close do nothing.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.net.Uri;

public class DirectoryPalette extends Storage.Directory
{
    private static final String COLOR_PREFIX = "COLOR#";

    public static boolean isColor(final String p_path)
    {
        return p_path != null && p_path.startsWith(COLOR_PREFIX);
    }

    public static boolean isPalette(final String p_path)
    {
        // True when the last '#' ends the string, as in the default path COLOR# itself, and false
        // for a color path such as COLOR#-1.
        return p_path.lastIndexOf('#') == p_path.length() - 1;
    }

    /**
     * 65 entries, filling 13 rows of the 5 columns that displayColumns reports.
     */
    private static final int[] PALETTE = new int[]{
            -1, -4342339, -8487298, -12632257, -16777216,
            -2232070, -792583, -1116203, -2598, -7968,
            -4397833, -1981712, -2232661, -5705, -15678,
            -8599058, -3104024, -4399778, -11407, -31098,
            -12341530, -3962143, -6501347, -17099, -44719,
            -14443300, -4688933, -8078336, -21738, -577745,
            -15232044, -5744173, -9131264, -25841, -1695969,
            -15955252, -6601780, -10052608, -29689, -2814193,
            -16743996, -7591484, -11039744, -33792, -3932160,
            -16747858, -8641363, -11896063, -2200576, -5505023,
            -16757128, -10872962, -13541885, -6206208, -8519678,
            -16766137, -13235381, -15320059, -10408704, -11862014,
            -16773088, -15007195, -16636922, -13691648, -14352382};

    /**
     * Starts at 0, so getPath is valid before any move.
     */
    private int _position = 0;

    public DirectoryPalette(final Storage.Node p_node)
    {
        super(p_node);
    }

    @Override
    String getDefaultPath()
    {
        return COLOR_PREFIX;
    }

    @Override
    String getHumanReadablePath(final String p_path)
    {
        return p_path;
    }

    @Override
    String getHumanReadableName(final String p_path)
    {
        return "";
    }

    @Override
    String getName(final Context p_context)
    {
        return "";
    }

    @Override
    int getCount(final Context p_context)
    {
        return PALETTE.length;
    }

    @Override
    boolean moveToFirst(final Context p_context)
    {
        this._position = 0;
        return true;
    }

    @Override
    boolean moveToNext(final Context p_context)
    {
        // Stops at the last entry, index 64, where it returns false and keeps the position.
        if (this._position + 1 < this.getCount(p_context))
        {
            ++this._position;
            return true;
        }

        return false;
    }

    @Override
    boolean moveToPosition(final Context p_context, final int p_index)
    {
        // An out-of-range index returns false and keeps the position.
        if (p_index >= 0 && p_index < this.getCount(p_context))
        {
            this._position = p_index;
            return true;
        }

        return false;
    }

    @Override
    String getPath(final Context p_context)
    {
        // The decimal text keeps the sign, e.g. -1 gives COLOR#-1.
        return COLOR_PREFIX + PALETTE[this._position];
    }

    @Override
    Uri getUri(final Context p_context)
    {
        return Uri.EMPTY;
    }

    static int getColor(final String p_path)
    {
        try
        {
            // Returns 0 for null, for a bare prefix or for text after it that is not a decimal
            // int; the prefix text itself is not checked.
            if (p_path != null && p_path.length() > COLOR_PREFIX.length())
            {
                return Integer.parseInt(p_path.substring(COLOR_PREFIX.length()));
            }
        }
        catch (NumberFormatException ex)
        {
            // Skip error
        }

        return 0;
    }

    @Override
    int displayColumns()
    {
        return 5;
    }

    @Override
    void build(final Context p_context)
    {
        // Nothing
    }

    @Override
    void open(final Context p_context, final int p_order)
    {
        // Nothing
    }

    @Override
    void close()
    {
        // Nothing
    }

}
