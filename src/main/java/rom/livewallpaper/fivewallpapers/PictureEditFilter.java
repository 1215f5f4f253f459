/*
 * A spinner that lets the user pick one of five picture filters and reports the choice as a float
 * code. The selected row index is kept in selectedItem and maps into values. FilterAdapter builds
 * every row itself, labelling it by position and ticking the selected one. A user pick comes in
 * through the item-selected callback, which stores the index and calls the registered Listener.
 * setFilterValue works the other way, choosing an index from a code and refreshing the rows
 * without notifying.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public final class PictureEditFilter extends Spinner {

	private final String sign_checked = "\u2713";

	private final Paint paint = new Paint();
	
	private int selectedItem = 0;

	private Object lock = new Object();

	private Listener listener = null;
	/**
	 * Filter codes indexed by row position: row 0 carries the normal label and rows 1 to 4 the
	 * blur, blur more, sharpen and sharpen more labels set in updateItemView.
	 */
	private float[] values = new float[] { 0.0f, 1.1f, 1.2f, 2.1f, 2.2f };

	public PictureEditFilter(Context context) {
		super(context);
		initialize();
	}

	public PictureEditFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PictureEditFilter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	void setListener(Listener l) {
		synchronized (lock) {
			listener = l;
		}
	}

	void removeListener() {
		synchronized (lock) {
			listener = null;
		}
	}

	private void notifyListenerFilterChanged() {
		// The callback runs while lock is held, so setListener or removeListener called from
		// another thread waits until it returns.
		synchronized (lock) {
			if (listener != null)
				listener.onFilterChanged(getFilterValue());
		}
	}

	public int getSelectedId() {
		return selectedItem;
	}

	public void setSelectedId(int id) {
		selectedItem = id;
	}

	public float getFilterValue() {
		// An index at or past the end of values, which setSelectedId allows, yields code 0.0.
		return selectedItem < values.length ? values[selectedItem] : 0.0f;
	}

	public void setFilterValue(float value) {
		// Keeps the last index whose code is not above value: for 1.5 the loop passes 0.0, 1.1 and
		// 1.2, breaks at 2.1 and leaves index 2. A value below 0.0 breaks at once and keeps the
		// previous selection.
		for (int i = 0; i < values.length; i++) {
			if (value < values[i])
				break;
			selectedItem = i;
		}
		((FilterAdapter) getAdapter()).update();
	}

	private void initialize() {

		paint.setFilterBitmap(true);

		FilterAdapter adapter = new FilterAdapter(getContext());
		super.setAdapter(adapter);

		super.setClickable(true);

		super.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg, View view,
					int position, long id) {
				// setFilterValue stores the index before FilterAdapter.update calls setSelection,
				// so that selection event matches here and is dropped. Only a user choice reaches
				// the listener.
				if (position != getSelectedId()) {
					setSelectedId(position);
					notifyListenerFilterChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		int width = getWidth();

		int height = getHeight();

		// The bitmap is scaled into a square as tall as the view at its right edge. super.draw is
		// not called, so only this bitmap is painted, smoothed by the paint's bitmap filtering.
		android.graphics.Rect dst = new Rect(width - height, 0, width, height);
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_menu)).getBitmap();
		canvas.drawBitmap(bitmap, null, dst, paint);
	}

	private final class FilterAdapter extends ArrayAdapter<String> {

		public FilterAdapter(Context context) {
			super(context, R.layout.spinner_item, R.id.text1);
		}

		public void update() {
			notifyDataSetChanged();
			setSelection(getSelectedId());
		}

		@Override
		public int getCount() {
			// The adapter holds no strings; the row count is fixed here and each row's text comes
			// from updateItemView.
			return 5;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view;
			if (convertView != null)
				view = convertView;
			else
				view = inflate(getContext(), R.layout.spinner_item, null);
			updateItemView(view, position);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner reuses the drop-down row layout, so it also carries the
			// check-mark field.
			return getDropDownView(position, convertView, parent);
		}

		private void updateItemView(View view, int position) {

			if (position == 0) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_filter_normal));
			} else if (position == 1) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_filter_blur));
			} else if (position == 2) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_filter_blur_more));
			} else if (position == 3) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_filter_sharpen));
			} else if (position == 4) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_filter_sharpen_more));
			} else {
				((TextView) view.findViewById(R.id.text1)).setText("");
			}

			// Compares with selectedItem rather than the spinner's own selection, so the tick
			// follows setFilterValue once update has run.
			if (getSelectedId() == position)
				((TextView) view.findViewById(R.id.sign))
						.setText(sign_checked);
			else
				((TextView) view.findViewById(R.id.sign)).setText("");
		}
	}

	interface Listener {
		void onFilterChanged(float value);
	}
}
