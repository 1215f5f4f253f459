/*
 * Shows a preference row of wallpaper thumbnails, one per desktop, where tapping a thumbnail opens
 * a picture chooser and long-pressing it opens an adjust screen. DesktopsView measures and draws
 * the row and asks the static Desktops cache for each thumbnail. A cache miss starts a Worker
 * thread that resolves the stored path (color, palette, folder or file), loads a scaled bitmap and
 * posts a redraw. Dialogs are launched through FiveWallpapersSettings, which later calls
 * onPictureSelected or Update to store the choice, reset the touch state and reload the slot. The
 * cache and view are static and shared, so onDestroy must run to recycle bitmaps and drop the
 * preference listener.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rom.burger.utilities.bitmap.Pictures;
import rom.burger.utilities.bitmap.Storage;
import rom.burger.utilities.bitmap.Utilities;

public final class DesktopsPreference extends Preference
{
  /**
   * Thumbnail cache shared by every instance; onCreateView recreates it when onDestroy has set it
   * to null.
   */
  private static Desktops _desktops;
  /**
   * The single live row; onCreateView unregisters the previous row's listener before replacing it,
   * so only one listener stays attached.
   */
  private static DesktopsView _view;

  private final SharedPreferences _preferences;
  /**
   * Screen height over width; _k>1, true when the screen is taller than wide, is the flag passed
   * to Utils.getPrefPicture and setPrefPicture.
   */
  private final double _k;
  private final Paint _paint = new Paint();
  private final Paint _paintLightFill;
  private final int _defaultTextSize;

  /**
   * Index of the highlighted thumbnail, -1 for none; set on touch down and cleared by moving off
   * it, by long clicks and by dialog results.
   */
  private int _selectedDesktop = -1;
  /**
   * Desktop that the pending pictures dialog will write to; onPictureSelected stores a path only
   * while this is non-negative.
   */
  private int _updatedDesktop = -1;
  /**
   * 0 while no dialog is open; only onLongClick sets another value, and it is back to 0 before
   * that method returns, so a touch release opens the pictures dialog only at 0.
   */
  private int _dialog_state = 0;


  public
  DesktopsPreference(final Context context,
                     final AttributeSet attrs)
  {

    super(context, attrs);
    _preferences = Utils.getSharedPreferences(context);
    final double tablet_size = 1.2;
    final Point size = new Point();
    Utilities.getScreenSize(this.getContext(), size);
    // For example, a 1080x2400 screen gives _k ≈ 2.22, so a 200 px wide thumbnail is drawn 444 px
    // high.
    _k = (1.0 * size.y) / size.x;
    final boolean is_tablet = Utilities.isTablet(context);
    // Label text uses the platform default TextView size, scaled by 1.2 on tablets; createPaint
    // reads this field, so it must be set before the paint below is created.
    _defaultTextSize = (int)(new TextView(context).getTextSize() * (is_tablet ? tablet_size : 1.0));

    _paintLightFill = createPaint(Color.argb(255, 255, 255, 180));
    // The same paint fills the selection frame and draws the labels, each with a black shadow
    // offset 1 px right and down.
    _paintLightFill.setShadowLayer(2,1,1,Color.BLACK);
    _paintLightFill.setStyle(Paint.Style.FILL);
    _desktops = new Desktops();
  }


  /**
   * Recycles every cached thumbnail and detaches the preference listener. A later onCreateView()
   * registers a new view with a new cache.
   */
  static
  void onDestroy()
  {
    if (_desktops != null)
      _desktops.clear();
    if (_view != null)
      _view.unregister();
    _desktops = null;
    _view = null;
  }


  @Override
  protected View
  onCreateView(final ViewGroup parent)
  {
    super.onCreateView(parent);
    // Without this, a recreated view would leave the old view's listener registered on the shared
    // preferences.
    if (_view != null)
      _view.unregister();
    // Needed when onDestroy cleared the static cache while this preference object lived on.
    if (_desktops == null)
      _desktops = new Desktops();
    _view = new DesktopsView(getContext());
    _view.register();
    return _view;
  }


  void
  onPictureSelected(final String path)
  {
    // A null view means onDestroy already ran, so the pending state is left untouched.
    if (_view == null)
      return;
    _selectedDesktop = -1;
    // A null or empty path, such as a dialog returned without a choice, only resets the touch
    // state below.
    if (path != null && path.length()>0 && _updatedDesktop>=0) {
      final SharedPreferences.Editor editor = _preferences.edit();
      Utils.setPrefPicture(_preferences, editor, _updatedDesktop, _k>1, path);
      editor.apply();
      // Recycles the old thumbnail and starts a worker that reads the path just stored.
      _desktops.reload(_updatedDesktop, _view);
    }
    _dialog_state = 0;
    _updatedDesktop = -1;
    _view.postInvalidate();
  }


  void
  Update(final int desktop)
  {
    // Called with -1 after a cancelled dialog, which only resets and redraws, or with a desktop
    // number after an edit, which also rebuilds that slot's thumbnail.
    _selectedDesktop = -1;
    _dialog_state = 0;
    _updatedDesktop = -1;
    if (desktop >= 0)
      _desktops.reload(desktop, _view);
    if (_view != null)
      _view.postInvalidate();
  }


  private Paint
  createPaint(final int color)
  {
    final Paint p = new Paint();
    p.setColor(color);
    p.setAntiAlias(true);
    p.setStrokeWidth(2);
    p.setTextSize(_defaultTextSize);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStyle(Paint.Style.FILL);
    p.setFilterBitmap(false);
    return p;
  }


  private String
  getDesktopPath(final int desktop)
  {
    return Utils.getPrefPicture(_preferences, desktop, _k>1);
  }


  private final class Desktops
  {
    /**
     * One slot per desktop: null means not loaded, a Worker's label-less placeholder means
     * loading, and any other Desktop holds the finished thumbnail. Every access locks on this
     * list.
     */
    private final List<Desktop> _desktoplist = new ArrayList<>();
    /**
     * Thumbnail size from the last onMeasure; Workers scale their bitmaps to it.
     */
    private int _w, _h;

    public
    Desktops()
    {
    }


    public void
    initialize(final int count,
               final int w,
               final int h)
    {
      synchronized(_desktoplist)
      {
        _w = w;
        _h = h;
        // Pads with null slots up to count but never shrinks, so slots beyond a lowered count keep
        // their bitmaps until clear().
        while(_desktoplist.size()<count)
          _desktoplist.add(null);
      }
    }


    public void
    reload(final int d,
           final DesktopsView view)
    {
      synchronized(_desktoplist)
      {
        // A null view returns before recycling, so the slot keeps its bitmap.
        if (d<0 || d>=_desktoplist.size() || view==null)
          return;
        final Desktop dd = _desktoplist.get(d);
        // Pictures.emptyBitmap is the shared fallback for failed loads and is never recycled here.
        if (dd != null && dd._bitmap != null && dd._bitmap != Pictures.emptyBitmap)
          dd._bitmap.recycle();
        _desktoplist.set(d,null);
        // The null slot lets this new worker past its check even while an older worker is still
        // loading the same desktop.
        new Worker(d, view).start();
      }
    }


    /**
     * True for file or folder entries; false for colors, palettes, empty slots and loading
     * placeholders.
     */
    public boolean
    isPicture(final int d)
    {
      synchronized(_desktoplist)
      {
        if (d>=0 && d<_desktoplist.size()) {
          final Desktop dd = _desktoplist.get(d);
          if (dd!=null)
            return dd._isPicture;
        }
      }
      return(false);
    }


    /**
     * True when the entry was a folder or a palette, whose thumbnail is a random pick.
     */
    public boolean
    isRandom(final int d)
    {
      synchronized(_desktoplist)
      {
        if (d>=0 && d<_desktoplist.size()) {
          final Desktop dd = _desktoplist.get(d);
          if (dd!=null)
            return dd._isDirectory;
        }
      }
      return(false);
    }


    /**
     * A placeholder counts as loaded, so onDraw stops requesting a slot once its worker has
     * started.
     */
    public boolean
    isLoaded(final int d)
    {
      synchronized(_desktoplist)
      {
        if (d<0 || d>=_desktoplist.size())
          return(false);
        return(_desktoplist.get(d)!=null);
      }
    }


    /**
     * Reads the entry without a null check; onDraw calls it only for slots that isLoaded reports.
     */
    public String
    getLabel(final int d)
    {
      synchronized(_desktoplist)
      {
        if (d<0 || d>=_desktoplist.size())
          return("");
        return(_desktoplist.get(d)._label);
      }
    }


    /**
     * Returns null both while a slot is loading (the placeholder's bitmap) and on a miss, where it
     * starts a Worker, so draw calls double as load requests.
     */
    public Bitmap
    getBitmap(final int d,
              final DesktopsView view)
    {
      synchronized(_desktoplist)
      {
        if (d<0 || d>=_desktoplist.size())
          return(null);
        final Desktop dd = _desktoplist.get(d);
        if (dd==null)
          new Worker(d,view).start();
        else
          return(dd._bitmap);
        return(null);
      }
    }


    /**
     * Recycles every finished thumbnail except the shared empty one and nulls each slot, which
     * also makes any in-flight worker discard its result.
     */
    public void
    clear()
    {
      synchronized(_desktoplist)
      {
        for(int d=0; d<_desktoplist.size(); d++) {
          if (_desktoplist.get(d)!=null) {
            final Bitmap b = _desktoplist.get(d)._bitmap;
            if (b!=null && b!=Pictures.emptyBitmap)
              b.recycle();
            _desktoplist.set(d,null);
          }
        }
      }
    }


    private final class Desktop
    {
      final Bitmap _bitmap;
      final boolean _isDirectory;
      final boolean _isPicture;
      final String _label;

      public
      Desktop(final Bitmap bitmap,
              final boolean isDirectory,
              final boolean isPicture,
              final int d)
      {
        _bitmap = bitmap;
        _isDirectory = isDirectory;
        _isPicture = isPicture;
        String l = "";
        // For example, d=2 for a folder gives "3" followed by a space and the marker; the
        // placeholder passes -1 and gets an empty label.
        if (d>=0)
          l = ""+(d+1)+(isDirectory ? " \u21BB" : "");
        _label = l;
      }
    }


    /**
     * Loads one slot's thumbnail off the UI thread and posts a redraw when done.
     */
    private final class Worker extends Thread
    {
      private final int _index;
      private final View _view;

      public
      Worker(final int index,
             final View view)
      {
        _index = index;
        _view = view;
      }

      @Override
      public void
      run()
      {
        boolean isDirectory = false, isPicture = false;
        final Desktop placeholder = new Desktop(null,false,false,-1);
        // Locking Desktops.this runs workers one at a time, while the other methods lock only
        // _desktoplist and so are not blocked during a load.
        synchronized(Desktops.this)
        {
          synchronized(_desktoplist)
          {
            if (_index>=_desktoplist.size() || _index<0 || _desktoplist.get(_index)!=null)
              return;
            // placeholder entry so that no second worker starts for this desktop
            _desktoplist.set(_index, placeholder);
          }
          String path = getDesktopPath(_index);
          // A palette resolves to a random picture and is flagged as random; a plain color keeps
          // its value as the path and is not flagged as a picture.
          if (Utils.isColorOrPalette(path)) {
            isDirectory = Utils.isPalette(path);
            if (isDirectory)
              path = Storage.getRandomPicture(DesktopsPreference.this.getContext(), path);
          }
          else {
            // Anything else is treated as a file path; a folder is replaced by a random picture
            // inside it.
            isPicture = true;
            final File dir = new File(path);
            isDirectory = dir.isDirectory();
            if (isDirectory)
              path = Storage.getRandomPicture(DesktopsPreference.this.getContext(), path);
            else
              path = dir.getAbsolutePath();
          }
          Bitmap thumb = null;
          // An empty path skips loading and falls through to the empty bitmap.
          if (path.length() > 0) {
            // Any load failure, including out-of-memory errors, yields the empty bitmap instead of
            // ending the thread with an exception.
            try {
              thumb = Utilities.loadDesktopBitmap(DesktopsPreference.this.getContext(),
                                                  getSharedPreferences(),
                                                  _index,
                                                  path,
                                                  _w,
                                                  _h,
                                                  true,
                                                  0,
                                                  0);
            }
            catch(Throwable t) {
              thumb = null;
            }
          }
          final Bitmap bitmap = (thumb!=null ? thumb : Pictures.emptyBitmap);
          synchronized(_desktoplist)
          {
            // A slot cleared or reloaded meanwhile no longer holds this worker's placeholder, so
            // the outdated thumbnail is dropped.
            if (_index < _desktoplist.size() && _desktoplist.get(_index) == placeholder) {
              _desktoplist.set(_index, new Desktop(bitmap,isDirectory,isPicture,_index));
              if (_view!=null)
                _view.postInvalidate();
            }
            else if (bitmap != Pictures.emptyBitmap)
              bitmap.recycle();
          }
        }
      }
    }
  }


  /**
   * Draws the thumbnails side by side and centred with a gap of _m px, and turns touches into
   * selection changes and dialog requests.
   */
  private class DesktopsView extends View implements View.OnLongClickListener
  {
    private final PreferenceListener _listener = new PreferenceListener();
    private final Rect _rect = new Rect();

    private final int _m = 2;

    private int _left = 0;
    /**
     * Set by the preference listener so the next onMeasure rereads the desktop count; guarded by
     * this view's lock.
     */
    private boolean _updatecount = false;
    private int _count;
    private int _thumbnail_width;
    private int _thumbnail_height;

    public
    DesktopsView(final Context context)
    {
      super(context);
      _count = Utils.getPrefDesktopCount(_preferences);
      setLongClickable(true);
      setOnLongClickListener(this);
    }


    public void
    register()
    {
      _preferences.registerOnSharedPreferenceChangeListener(_listener);
    }


    public void
    unregister()
    {
      _preferences.unregisterOnSharedPreferenceChangeListener(_listener);
    }


    @Override
    protected void
    onMeasure(final int widthMeasureSpec,
              final int heightMeasureSpec)
    {
      synchronized(this)
      {
        if (_updatecount) {
          _count = Utils.getPrefDesktopCount(_preferences);
          _updatecount = false;
        }
      }
      final int w = MeasureSpec.getSize(widthMeasureSpec)
                  - getPaddingLeft()
                  - getPaddingRight();
      // For example, w=1080 with 5 desktops gives (1080-12)/5 = 213, below the cap (1080-8.6)/3.3
      // = 324. With 2 desktops, 537 is capped to 324, so a thumbnail is never wider than about a
      // third of the row.
      _thumbnail_width = (w - (_count+1)*_m)/_count;
      _thumbnail_width = Math.min(_thumbnail_width, (int)((w-8.6)/3.3));
      // Centres the row: 5×213 + 4×2 = 1073 leaves 7 px, so _left = 3; with 2 desktops, 2×324 + 2
      // = 650 gives 215.
      _left = (w - (_thumbnail_width*_count + (_count-1)*_m))/2;
      _thumbnail_height = (int)(_thumbnail_width * _k);
      // The height leaves _m above and below for the selection frame.
      setMeasuredDimension(w, _thumbnail_height + _m+_m);
      // Workers started later use this size; thumbnails already loaded are stretched into _rect
      // when drawn.
      if (_desktops!=null)
        _desktops.initialize(_count, _thumbnail_width, _thumbnail_height);
    }


    @Override
    protected void
    onDraw(final Canvas canvas)
    {
      if (_desktops==null)
        return;
      // Counts the unloaded slots seen so far, starting at -1 so the first one gets 0.
      int skip = -1;
      int x = _left + _m;
      for(int d=0; d<_count; d++) {
          // The frame extends _m beyond the thumbnail on every side.
          if (d==_selectedDesktop)
            canvas.drawRect(x-_m,0,x+_m+_thumbnail_width,_m+_thumbnail_height+_m, _paintLightFill);
        final boolean isLoaded = _desktops.isLoaded(d);
        if (!isLoaded)
          skip++;
        // of the desktops not yet loaded, only every fourth one starts loading per draw
        Bitmap thumb = (isLoaded || skip%4==0 ? _desktops.getBitmap(d, this) : null);
        _rect.set(x, _m, x+_thumbnail_width, _m+_thumbnail_height);
        if (thumb!=null)
          canvas.drawBitmap(thumb, null, _rect, null);
        else {
          _paint.setColor(Color.DKGRAY);
          canvas.drawRect(_rect, _paint);
        }
        // Placeholders also count as loaded, but their label is empty.
        if (isLoaded)
          canvas.drawText(_desktops.getLabel(d), x+5, _thumbnail_height-6, _paintLightFill);
        x += _thumbnail_width + _m;
      }
    }


    @Override
    public boolean
    onLongClick(final View v)
    {
      // A long press adjusts only a single file picture; colors, palettes and folders fall through
      // to deselection, as does any long press while a dialog is open.
      if (_selectedDesktop>=0 && _dialog_state==0 && !_desktops.isRandom(_selectedDesktop) && _desktops.isPicture(_selectedDesktop)) {
        _dialog_state = 2;
        _updatedDesktop = _selectedDesktop;
        final Context context = getContext();
        if (context instanceof FiveWallpapersSettings)
          ((FiveWallpapersSettings)context).openPictureEditDialog(_updatedDesktop, getDesktopPath(_updatedDesktop), DesktopsPreference.this);
        // Clearing the selection here also makes the release that follows skip the pictures
        // dialog; results from the edit dialog arrive through Update instead.
        _selectedDesktop = -1;
        _updatedDesktop = -1;
        _dialog_state = 0;
      }
      else if (_selectedDesktop>=0) {
        _selectedDesktop = -1;
        invalidate();
      }
      return true;
    }


    @Override
    public boolean
    onTouchEvent(final MotionEvent event)
    {
      // The base handler must see every event to detect the long press.
      super.onTouchEvent(event);
      if (event.getAction()==MotionEvent.ACTION_DOWN) {
        final float x = event.getX();
        // For example, with _left=3 and width 213, x=500 gives 497/215 = 2, the third desktop; a
        // pixel in a gap maps to the thumbnail on its left.
        final int d = (int)((x-_left)/(_thumbnail_width+_m));
        // The cast truncates toward zero, so an x slightly left of _left would also give 0; the
        // x<_left test excludes that case.
        if (x<_left || d<0 || d>=_count)
          ;
        else {
          _selectedDesktop = d;
          invalidate();
          return true;
        }
      }
      else if (event.getAction()==MotionEvent.ACTION_MOVE && _selectedDesktop>=0) {
        final float x = event.getX();
        final int d = (int)((x-_left)/(_thumbnail_width+_m));
        if (d==_selectedDesktop)
          return true;
      }
      else if (event.getAction()==MotionEvent.ACTION_UP && _selectedDesktop>=0) {
        if (_dialog_state==0) {
          _updatedDesktop = _selectedDesktop;
          final Context context = getContext();
          if (context instanceof FiveWallpapersSettings)
            ((FiveWallpapersSettings)context).openPicturesDialog(_selectedDesktop, getDesktopPath(_selectedDesktop), DesktopsPreference.this);
        }
        return(false);
      }
      // Any other event, including a touch down outside the row, clears the highlight.
      if (_selectedDesktop != -1) {
        _selectedDesktop = -1;
        invalidate();
      }
      return true;
    }


    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
      @Override
      public void
      onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                final String key)
      {
        // Count changes are deferred to onMeasure through the flag; position and set changes empty
        // every slot, so the next draw reloads them.
        if (key.equals(Utils._prefs_desktops)) {
          synchronized(DesktopsView.this)
          {
            _updatecount = true;
          }
          DesktopsView.this.requestLayout();
        }
        else if (key.equals(Utils._prefs_position)) {
          _desktops.clear();
          DesktopsView.this.requestLayout();
        }
        else if (key.equals(Utils._prefs_set)) {
          _desktops.clear();
          DesktopsView.this.requestLayout();
        }
      }
    }
  }
}
