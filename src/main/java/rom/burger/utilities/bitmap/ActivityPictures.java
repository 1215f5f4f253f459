/*
 * Lets the user browse either a storage tree or a set of solid colors in a scrolling grid, and
 * returns the chosen path to the caller. The intent supplies a starting path and a screen number;
 * the path picks the mode, and both come back in the result on OK. The inner Tree owns the current
 * Storage.Node. It is filled either on a background thread behind a progress dialog or directly on
 * the UI thread, and its _initialized flag keeps the grid empty until a node is ready.
 * PicturesView measures and draws the grid from Tree and asks Storage for thumbnails. It is
 * redrawn through its onLoad callback, and a session number stops loads for a folder already left
 * from causing redraws.
 */
package rom.burger.utilities.bitmap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityPictures extends Activity implements CustomMenu.ItemClickListener {

    /**
     * Extra key for the starting path in the request and for the chosen path in the result.
     */
    public static final String PICTURE_PATH = "path";
    /**
     * Extra key read in onCreate and written back unchanged in the OK result.
     */
    public static final String SCREEN_NUMBER = "screen-number";
    /**
     * Ids given to CustomMenu items and compared in onMenuItemClick.
     */
    private final int MENU_ITEM_REFRESH = 9;
    private final int MENU_ITEM_ORDER_BY_DATE = 0;
    private final int MENU_ITEM_ORDER_BY_NAME = 1;
    private final int MENU_ITEM_SHOW_NAMES = 2;
    private final int MENU_ITEM_SOLID_COLORS = 3;
    private final int MENU_ITEM_GALLERY = 7;
    private final Tree tree = new Tree();
    /**
     * Screen number from the intent, echoed back on OK.
     */
    private int _screen = 0;
    /**
     * Last scan dialog, kept so onDestroy can reach it.
     */
    private ProgressDialog _dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        final ScrollView scrollView = findViewById(R.id.scrollView);
        final PicturesView pictures = new PicturesView(this);
        scrollView.addView(pictures);
        final CustomMenu menu = findViewById(R.id.buttonMenu);
        menu.setListener(this);

        final Intent intent = getIntent();
        final String start = intent.getStringExtra(PICTURE_PATH);
        _screen = intent.getIntExtra(SCREEN_NUMBER, 0);

        // The starting path picks the mode: a color value opens the color set, and anything else
        // opens the storage tree.
        if (Storage.isColor(start))
            initColors(menu, start);
        else
            initPictures(menu, start);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered here closes the picker without setting a result.
        finish();
    }

    /**
     * A scan still running when the picker closes would leak its dialog's window.
     */
    @Override
    protected void onDestroy() {
        if (_dialog != null)
            _dialog.dismiss();
        super.onDestroy();
    }

    void initPictures(
            final CustomMenu menu,
            final String start) {
        menu.clear();
        menu.addGroup(
                new String[] {"\u21E9", "\u21E7"},
                new String[] {"Order By DATE", "Order By NAME"},
                new int[] {MENU_ITEM_ORDER_BY_DATE, MENU_ITEM_ORDER_BY_NAME});
        menu.addGroup(
                new String[] {"", "\u2713"},
                new String[] {"File Names"},
                new int[] {MENU_ITEM_SHOW_NAMES});
        menu.addGroup(
                new String[] {"\u2713"},
                new String[] {getResources().getString(R.string.pictures_local_storage)},
                new int[] {MENU_ITEM_GALLERY});
        menu.addGroup(
                new String[] {""},
                new String[] {getResources().getString(R.string.pictures_solid_colors)},
                new int[] {MENU_ITEM_SOLID_COLORS});
        menu.init();

        // The dialog is also stored in _dialog.
        final ProgressDialog dialog = _dialog = ProgressDialog.show(
                this,
                "",
                "scanning file system...",
                true);
        // Dismissal ends the wait and schedules a redraw 100 ms later, so the grid picks up the
        // finished tree.
        dialog.setOnDismissListener(
                dialog1 -> ((PicturesView)((ScrollView)findViewById(R.id.scrollView)).getChildAt(0)).postInvalidateDelayed(100));

        // The scan runs off the UI thread with type 0 and order 0, and the dialog is dismissed
        // back on the UI thread once init returns.
        new Thread(() -> {
            tree.init(0, start, 0);
            runOnUiThread(dialog::dismiss);
        }).start();
    }

    void initColors(
            final CustomMenu menu,
            final String start) {
        menu.clear();
        menu.addGroup(
                new String[] {""},
                new String[] {getResources().getString(R.string.pictures_local_storage)},
                new int[] {MENU_ITEM_GALLERY});
        menu.addGroup(
                new String[] {"\u2713"},
                new String[] {getResources().getString(R.string.pictures_solid_colors)},
                new int[] {MENU_ITEM_SOLID_COLORS});
        menu.init();
        // Colors are set up synchronously on the UI thread, with no dialog, passing type 2 and a
        // fixed order code.
        tree.init(2, start, 65280);
    }

    public void onClick_Header(View view) {
        PicturesView picturesView = (PicturesView) ((ScrollView) findViewById(R.id.scrollView)).getChildAt(0);
        // Clearing the selection makes updateCaption show the picture count again.
        picturesView._selected = -1;
        tree.updateCaption(true);
    }

    public void onClick_Up(View view) {
        ScrollView scrollView = findViewById(R.id.scrollView);
        PicturesView picturesView = (PicturesView) scrollView.getChildAt(0);
        // up returns false at the top node and leaves the view untouched. Otherwise the row count
        // changes, so the view is re-measured and scrolled to the top.
        if (tree.up()) {
            picturesView._selected = -1;
            picturesView.requestLayout();
            scrollView.fullScroll(View.FOCUS_UP);
        }
    }

    public void onMenuItemClick(CustomMenu menu, int id, int value) {
        final ScrollView scrollView = findViewById(R.id.scrollView);
        final PicturesView picturesView = (PicturesView) scrollView.getChildAt(0);

        if (id == MENU_ITEM_REFRESH) {
            // Refresh reopens the current node with the stored order.
            tree._node.open(this, tree._order);
            picturesView.postInvalidate();
        } else
        if (id == MENU_ITEM_SHOW_NAMES) {
            // The toggle's state is read from the menu, not from value.
            picturesView._show_names = menu.getItemState(MENU_ITEM_SHOW_NAMES) > 0;
            picturesView.postInvalidate();
        } else
        if (id == MENU_ITEM_GALLERY) {
            picturesView._selected = -1;
            picturesView._show_names = false;
            // Switching modes clears the selection and names and starts from an empty path.
            initPictures(menu, "");
        } else
        if (id == MENU_ITEM_SOLID_COLORS) {
            picturesView._selected = -1;
            picturesView._show_names = false;
            initColors(menu, "");
        } else
        if (id == MENU_ITEM_ORDER_BY_DATE || id == MENU_ITEM_ORDER_BY_NAME) {
            Storage.Node node = tree.getNode();
            if (node != null) {
                // The selection is remembered by path because sorting changes indices. With
                // nothing selected, the folder's own path is used.
                String selected = picturesView._selected >= 0 ? node.getPath(this, picturesView._selected) : node.getPath();
                // Each order item has two states. A nonzero value gives 256 for date or 768 for
                // name, and zero gives 0 or 512. These codes reach Node.open unchanged.
                if (id == MENU_ITEM_ORDER_BY_DATE)
                    tree.sort(value != 0 ? 256 : 0);
                else
                    tree.sort(value != 0 ? 768 : 512);
                // The remembered path is found again in the new order and scrolled into view.
                picturesView._selected = node.findPicture(this, selected);
                picturesView.scrollTo(picturesView._selected);
                picturesView.postInvalidate();
            }
        }
    }

    public void onClick_Ok(View view) {
        final PicturesView pictures = (PicturesView) ((ScrollView) findViewById(R.id.scrollView)).getChildAt(0);
        final Storage.Node node = tree.getNode();
        // While the scan is running, getNode returns null and OK does nothing.
        if (node != null) {
            // With no picture selected, the current folder's path is returned instead.
            String path = pictures._selected >= 0 ? node.getPath(this, pictures._selected) : node.getPath();
            Intent intent = new Intent();
            intent.putExtra(PICTURE_PATH, path);
            intent.putExtra(ActivityPictures.SCREEN_NUMBER, _screen);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void onClick_Cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Holds the current node and its sort order. Writers synchronize on the Tree, while UI-thread
     * readers rely only on the _initialized flag.
     */
    private class Tree {
        /**
         * Order code passed to every open call; sort changes it.
         */
        private int _order;
        private Storage.Node _node = null;
        /**
         * Incremented on each folder change, so thumbnails requested under an older value no
         * longer trigger redraws.
         */
        private int _session = 0;
        /**
         * Index of the starting picture: -100 until init runs and -1 after navigation.
         * PicturesView adopts it on its first draw.
         */
        int _pictureIndex = -100;
        /**
         * False while init replaces the node, so count, getNode and columns report an empty grid.
         */
        AtomicBoolean _initialized = new AtomicBoolean(false);

        Tree () {}

        synchronized void init(int type, String path, int order) {
            // Readers see nothing while the node is replaced; the one left behind is closed.
            _initialized.set(false);
            if (_node != null)
                _node.close();
            _order = order;
            _node = Storage.getStorage(ActivityPictures.this, type);
            _node = _node.find(path);
            _node.open(ActivityPictures.this, order);
            // The starting path may name a picture, and its index preselects it. A negative result
            // shows the picture count instead of the folder hint.
            _pictureIndex = _node.findPicture(ActivityPictures.this, path);
            updateCaption(_pictureIndex < 0);
            _initialized.set(true);
        }

        int count() {
            if (!_initialized.get())
                return 0;
            return _node == null ?  0 : _node.count(ActivityPictures.this);
        }

        Storage.Node getNode() {
            if (!_initialized.get())
                return null;
            return _node;
        }

        int getSessionId() {
            return _session;
        }

        /**
         * Returns true only when a parent exists. The child is closed before the parent is opened
         * with the current order.
         */
        synchronized boolean up() {
            if (_node != null) {
                final Storage.Node parent = _node.getParent();
                if (parent != null) {
                    _node.close();
                    _node = parent;
                    _node.open(ActivityPictures.this, _order);
                    ++_session;
                    _pictureIndex = -1;
                    updateCaption(true);
                    return true;
                }
            }
            return false;
        }

        /**
         * Enters the child at the tapped index, opening it with the current order and starting a
         * new session.
         */
        synchronized void move(int selected) {
            if (_node != null) {
                _node.close();
                _node = _node.getNode(selected);
                _node.open(ActivityPictures.this, _order);
                ++_session;
                _pictureIndex = -1;
                updateCaption(true);
            }
        }

        /**
         * Stores the new order even when there is no node, then reopens the node. The session is
         * kept, so pending thumbnail loads still count.
         */
        synchronized void sort(int order) {
            _order = order;
            if (_node != null) {
                _node.close();
                _node.open(ActivityPictures.this, order);
            }
        }

        /**
         * Three columns until a node is ready.
         */
        int columns() {
            return _initialized.get() && _node != null ? _node.displayColumns() : 3;
        }

        private void updateCaption(boolean isRoot) {
            // Runs on the UI thread and reads _node when it runs, not when it is posted.
            runOnUiThread(() -> {
                TextView caption = findViewById(R.id.textDirectory);
                caption.setText(_node.getHumanReadablePath());
                Button button = findViewById(R.id.buttonOk);
                // OK is enabled only when the folder holds at least one picture.
                button.setEnabled(_node.countPictures(ActivityPictures.this) > 0);
                PicturesView picturesView = (PicturesView)((ScrollView) findViewById(R.id.scrollView)).getChildAt(0);
                TextView status = findViewById(R.id.textStatus);
                // A selection below -1 means the view has not drawn yet, so the tree's starting
                // index stands in for it.
                int selected = picturesView._selected < -1 ? _pictureIndex : picturesView._selected;
                // The status shows the picture count when isRoot is set or nothing is selected;
                // otherwise it shows the select_folder string.
                if (isRoot || selected < 0) {
                    status.setText(String.format("%s %s", _node.countPictures(ActivityPictures.this), getString(R.string.pictures)));
                } else {
                    status.setText(R.string.select_folder);
                }
                // Re-measures because the item count may have changed.
                picturesView.requestLayout();
            });
        }
    }

    /**
     * Grid of square cells inside the ScrollView. Its height covers every row, but only the rows
     * in the visible scroll window are drawn.
     */
    private class PicturesView extends View implements BitmapCache.Listener
    {
        /**
         * _cell is the cell pitch and _size the thumbnail side; both are set in onMeasure.
         */
        int _cell;
        int _size;
        private Bitmap _folder = BitmapFactory.decodeResource(getResources(), R.drawable.folder);
        private final Rect _src = new Rect();
        private final Rect _rect = new Rect();
        private final Paint _paint = new Paint();
        private final Paint _paintT = new Paint();
        private final TextPaint _textPaint = new TextPaint();
        int _cols = 3;
        /**
         * One dp in pixels, used as the gap between cells and the unit for the text inset.
         */
        int _m;
        boolean _show_names = false;
        /**
         * -100 until the first draw adopts the tree's starting index, -1 for no selection,
         * otherwise the index of the selected picture.
         */
        int _selected = -100;
        /**
         * Time of the last redraw requested by onLoad, used to throttle those redraws.
         */
        long _lastloaded = 0;
        float defaultTextSize;
        boolean _firstDraw = true;

        public PicturesView(Context context) {
            super(context);
            _m = (int)Utilities.dpToPixels(context, 1);
            defaultTextSize = Utilities.getDefaultTextSize(context) * 1.3F;

            _paintT.setColor(Color.WHITE);
            _paintT.setTextSize(defaultTextSize);
            _paintT.setAntiAlias(true);
            _paintT.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            _paintT.setStrokeCap(Paint.Cap.ROUND);
            _paintT.setStyle(Paint.Style.FILL);
            _textPaint.set(_paintT);

            _paint.setFilterBitmap(false);
            _paint.setAntiAlias(true);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setStrokeWidth(2f);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height;
            synchronized (PicturesView.this) {
                _cols = tree.columns();
                // Example: width 1083 with _m 3 and 3 columns gives _cell 360 and _size 357. Ten
                // items need (10+2)/3 = 4 rows, so the height is 1440.
                _cell = (width - _m) / _cols;
                _size = _cell - _m;
                height = (tree.count() + _cols - 1) / _cols;
            }
            setMeasuredDimension(width, height * _cell);
        }

        public boolean onTouchEvent(MotionEvent event) {
            // Consuming DOWN is what lets the view receive the matching UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Row times columns plus column: with _cell 360 and 3 columns, a tap at (400, 800)
                // is row 2, column 1, index 7.
                final int index = (int)(event.getY() / _cell) * _cols + (int)(event.getX() / _cell);
                Storage.Node node = tree.getNode();
                if (node != null && index >= 0 && index < node.count(ActivityPictures.this)) {
                    // Tapping the current selection again changes nothing.
                    if (index != _selected) {
                        // A picture becomes the selection; a folder is entered at once and the
                        // scroll resets to the top.
                        if (!node.isNode(index)) {
                            _selected = index;
                        } else {
                            _selected = -1;
                            tree.move(index);
                            ((ScrollView)this.getParent()).fullScroll(View.FOCUS_UP);
                        }
                        tree.updateCaption(false);
                    }
                }
            }
            postInvalidate();
            return false;
        }

        private void scrollTo(int index) {
            ScrollView scrollView = (ScrollView) this.getParent();
            // Indices up to the first cell of the third row keep the top. Later ones put their row
            // a third of a cell below the top edge: index 10 with 3 columns and _cell 360 scrolls
            // to 960.
            if (index > _cols * 2) {
                scrollView.scrollTo(0, (index / _cols) * _cell - (_cell / 3));
            } else {
                scrollView.scrollTo(0, 0);
            }
        }

        @Override @SuppressLint("DrawAllocation")
        protected void onDraw(Canvas canvas) {
            Storage.Node node = tree.getNode();
            // Nothing is drawn while the tree is being rebuilt.
            if (node == null)
                return;

            if (_firstDraw) {
                // The folder icon is scaled once, on the first draw, after measuring has set
                // _size.
                _folder = Bitmap.createScaledBitmap(_folder, _size, _size, true);
                _firstDraw = false;
            }

            final ScrollView scrollView = (ScrollView) this.getParent();
            // The first draw adopts the starting index. A far one scrolls there and skips this
            // pass, and the scroll brings another draw.
            if (_selected < -1) {
                _selected = tree._pictureIndex;
                if (_selected > _cols * 2) {
                    scrollView.scrollTo(0, (_selected / _cols) * _cell - (_cell / 3));
                    return;
                }
            }

            // The session is captured so thumbnails requested now can be matched in onLoad.
            int session = tree.getSessionId();
            int miss = 0;
            int y1 = Math.max(0, scrollView.getScrollY());
            int y2 = y1 + scrollView.getHeight();

            // Only visible cells are drawn. With _cell 360, scrollY 500 and height 1200, rows 1 to
            // 4 are covered, so i runs from 3 to 14, capped at the item count.
            final int rowStart = _cols * (y1 / _cell);
            int count = (y2 + _cell - 1) / _cell;
            final int rowEnd = Math.min(_cols * count, node.count(ActivityPictures.this)) - 1;
            for (int i = rowStart; i <= rowEnd; ++i) {
                int x = (i % _cols) * _cell;
                int y = (i / _cols) * _cell;
                _rect.set(x + _m, y + _m, x + _m + _size, y + _m + _size);
                final boolean isNode = node.isNode(i);

                // The flag argument is true when the number of cells missed so far in this pass is
                // a multiple of four (0, 4, 8...).
                Bitmap bitmap = Storage.getThumbnail(
                        getContext(),
                        node.getPath     (ActivityPictures.this, i),
                        node.getUri      (ActivityPictures.this, i),
                        session,
                        i,
                        _size,
                        (miss & 0x3) == 0,
                        this);
                if (bitmap != null) {
                    // A centered square is cut from the bitmap: a 400x300 bitmap gives px 300 and
                    // the source rect (50, 0, 350, 300).
                    int px = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    _src.set(
                            (bitmap.getWidth() - px) / 2,
                            (bitmap.getHeight() - px) / 2,
                            (bitmap.getWidth() - px) / 2 + px,
                            (bitmap.getHeight() - px) / 2 + px);
                    // While a picture is selected, other pictures are drawn through a paint with
                    // alpha 0x99, which fades them; folders are never faded.
                    if (_selected != i && _selected >= 0 && !isNode) {
                        _paint.setColor(0x99000000);
                        canvas.drawBitmap(bitmap, _src, _rect, _paint);
                    } else {
                        canvas.drawBitmap(bitmap, _src, _rect, null);
                        // The selected picture gets a dark inner frame and a white outer frame.
                        if (_selected >= 0 && !isNode) {
                            _paint.setStyle(Paint.Style.STROKE);
                            _paint.setStrokeWidth(Utilities.dpToPixels(getContext(), 3));
                            _paint.setColor(0x33000000);
                            canvas.drawRect(x + _m + 3, y + _m + 3, x + _m + _size - 3, y + _m + _size - 3, _paint);
                            _paint.setColor(Color.WHITE);
                            canvas.drawRect(x + _m + 1, y + _m + 1, x + _m + _size - 1, y + _m + _size - 1, _paint);
                            _paint.setStyle(Paint.Style.FILL);
                        }
                    }
                } else {
                    // With no bitmap yet, a dark placeholder is drawn and counted as a miss.
                    _paint.setColor(0xFF252533);
                    canvas.drawRect(x + _m + 1, y + _m + 1, x + _m + _size - 1, y + _m + _size - 1, _paint);
                    ++miss;
                }

                // A folder shows the icon over its cell and its name cut at the start, so the end
                // stays visible. A picture shows its name only when enabled, smaller and cut at
                // the end.
                if (isNode) {
                    _paint.setColor(Color.WHITE);
                    _textPaint.setTextSize(defaultTextSize);
                    _paintT.setTextSize(defaultTextSize);
                    canvas.drawBitmap(_folder, null, _rect, _paint);
                    canvas.drawText(
                            (String) TextUtils.ellipsize(
                                    node.getName(ActivityPictures.this, i),
                                    _textPaint,
                                    _size - _m * 4,
                                    TextUtils.TruncateAt.START),
                            x + _m * 4, y + _size - _m * 4, _paintT);
                } else if (_show_names) {
                    _textPaint.setTextSize(defaultTextSize * 0.7f);
                    _paintT.setTextSize(defaultTextSize * 0.7f);
                    canvas.drawText(
                            (String) TextUtils.ellipsize(
                                    node.getName(ActivityPictures.this, i),
                                    _textPaint,
                                    _size - _m * 4,
                                    TextUtils.TruncateAt.END),
                            x + _m * 4, y + _size - _m * 4, _paintT);
                }
            }
        }

        @Override
        public void onLoad(int session, int index) {
            final ScrollView scrollView = (ScrollView) this.getParent();
            int sessionCurrent = tree.getSessionId();

            int y1 = Math.max(0, scrollView.getScrollY());
            int y2 = y1 + scrollView.getHeight();

            final int rowStart = _cols * (y1 / _cell);
            int count = (y2 + _cell - 1) / _cell;
            final int rowEnd = Math.min(_cols * count, tree.count()) - 1;

            long now = System.currentTimeMillis();
            // Redraws only for the current session and a visible index, at most once per 50 ms.
            // The 100 ms delay lets nearby loads share one redraw.
            if (now - _lastloaded > 50 && sessionCurrent == session && index >= rowStart && index <= rowEnd) {
                postInvalidateDelayed(100);
                _lastloaded = now;
            }
        }
    }
}
