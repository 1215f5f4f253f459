/*
 * A spinner menu with two modes: the pictures mode offers sorting by date taken or by display
 * name, toggling name display and switching to colors, and the colors mode offers only a switch
 * back. The sort column, direction and name flag are static, so every instance shares them under
 * the static lock. A single static Listener is told of option and mode changes. The constructors
 * set no adapter, so callers must call initialize with a mode before the spinner is used. Each
 * adapter parks the selection on a hidden extra row, so that any visible choice counts as a new
 * selection.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public final class PicturesViewOptions extends Spinner {

	/**
	 * One lock guards all static fields. Listener callbacks also run while it is held, so setters
	 * called from other threads wait until a callback returns.
	 */
	private static Object lock = new Object();
	/**
	 * The sort column is checked against MediaStore.Images.Media.DATE_TAKEN and DISPLAY_NAME to
	 * decide which row shows the direction arrow and what a row tap does.
	 */
	private static String orderBy = "datetaken";
	private static Boolean orderDesc = true;
	private static Boolean showNames = false;

	private static Listener listener = null;

	private final String sign_up = "\u21e7";
	private final String sign_down = "\u21e9";
	private final String sign_checked = "\u2713";

	private final Paint paint = new Paint();

	static final int MODE_PICTURES = 0;
	static final int MODE_COLORS = 1;

	public PicturesViewOptions(Context context) {
		super(context);
	}

	public PicturesViewOptions(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PicturesViewOptions(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	static String getOrderBy() {
		synchronized (lock) {
			return orderBy;
		}
	}

	static Boolean getOrderDesc() {
		synchronized (lock) {
			return orderDesc;
		}
	}

	static Boolean getShowNames() {
		synchronized (lock) {
			return showNames;
		}
	}

	static void setOrderBy(String value) {
		synchronized (lock) {
			orderBy = value;
		}
	}

	static void setOrderDesc(Boolean value) {
		synchronized (lock) {
			orderDesc = value;
		}
	}

	static void setShowNames(Boolean value) {
		synchronized (lock) {
			showNames = value;
		}
	}

	static void setListener(Listener newListener) {
		synchronized (lock) {
			listener = newListener;
		}
	}

	static void removeListener() {
		synchronized (lock) {
			listener = null;
		}
	}

	private static void notifyListenerOptionsChanged() {
		synchronized (lock) {
			if (listener != null)
				listener.onOptionsChanged();
		}
	}

	private static void notifyListenerModeChanged(int mode) {
		synchronized (lock) {
			if (listener != null)
				listener.onModeChanged(mode);
		}
	}

	/**
	 * Replaces the adapter and selection listener for the given mode; a mode other than the two
	 * constants leaves the spinner as it was. The listeners also call it to switch mode, replacing
	 * the adapter that delivered the event.
	 */
	void initialize(int mode) {

		paint.setFilterBitmap(true);

		if (mode == MODE_PICTURES) {
			final PicturesModeAdapter adapter = new PicturesModeAdapter(
					getContext());
			super.setAdapter(adapter);

			super.setClickable(true);

			// Parks the selection on the hidden row before the listener is attached, so the menu
			// starts with no visible row selected.
			adapter.update();

			super.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg, View view,
						int position, long id) {
					// Drops the parked hidden row, which the setSelection in update reports like
					// any other position.
					if (adapter.isItemEnabled(position)) {
						// Rebuilds the spinner in colors mode before telling the listener, so the
						// menu already matches when the callback runs.
						if (position == 3) {
							initialize(MODE_COLORS);
							notifyListenerModeChanged(MODE_COLORS);
						} else if (position == 2) {
							setShowNames(!getShowNames());
							notifyListenerOptionsChanged();
							// Redraws the tick and arrows and parks the selection again, so the
							// same row can be chosen twice in a row.
							adapter.update();
						} else if (position == 1) {
							// Choosing name while sorted by date switches to name ascending, and
							// choosing it again only flips the direction. Starting from date
							// descending, two taps give name ascending, then name descending.
							if (getOrderBy() == MediaStore.Images.Media.DATE_TAKEN) {
								setOrderBy(MediaStore.Images.Media.DISPLAY_NAME);
								setOrderDesc(false);
							} else {
								setOrderDesc(!getOrderDesc());
							}
							notifyListenerOptionsChanged();
							adapter.update();
						} else if (position == 0) {
							// Mirror of the name row: from name order it switches to date
							// descending, otherwise it flips the direction, so date descending
							// becomes date ascending.
							if (getOrderBy() == MediaStore.Images.Media.DISPLAY_NAME) {
								setOrderBy(MediaStore.Images.Media.DATE_TAKEN);
								setOrderDesc(true);
							} else {
								setOrderDesc(!getOrderDesc());
							}
							notifyListenerOptionsChanged();
							adapter.update();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else if (mode == MODE_COLORS) {
			final ColorsModeAdapter adapter = new ColorsModeAdapter(
					getContext());
			super.setAdapter(adapter);

			super.setClickable(true);

			adapter.update();

			super.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg, View view,
						int position, long id) {
					if (adapter.isItemEnabled(position)) {
						if (position == 0) {
							// Position 0 is the only real row in colors mode; it rebuilds the
							// pictures menu and then reports the mode change.
							initialize(MODE_PICTURES);
							notifyListenerModeChanged(MODE_PICTURES);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	@Override
	public void draw(Canvas canvas) {
		int width = getWidth();

		int height = getHeight();

		// Same drawing as the filter spinner: only the menu bitmap, in a square at the right edge
		// the height of the view.
		android.graphics.Rect dst = new Rect(width - height, 0, width, height);
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_menu)).getBitmap();
		canvas.drawBitmap(bitmap, null, dst, paint);
	}

	/**
	 * Visible items: 0 by date, 1 by name, 2 show names, 3 switch to colors. Position 4 exists only
	 * as the parked selection.
	 */
	private class PicturesModeAdapter extends ArrayAdapter<String> {

		/**
		 * Number of visible rows; the parked row sits at index count, one past the last real row.
		 */
		private final int count = 4;
		private boolean updating = false;

		public PicturesModeAdapter(Context context) {
			super(context, R.layout.spinner_item, R.id.text1);
		}

		// The extra hidden item exists only while the selection is moved onto it
		public void update() {
			updating = true;
			notifyDataSetChanged();
			// Position count is rendered blank by updateItemView. With the selection there,
			// tapping any visible row is a change of selection and reaches the listener.
			setSelection(count);
			updating = false;
		}

		@Override
		public int getCount() {
			return updating ? count + 1 : count;
		}

		boolean isItemEnabled(int position) {
			return position < count;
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
			return getDropDownView(position, convertView, parent);
		}

		private void updateItemView(View view, int position) {

			if (position == 0) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_order_by_date_taken));
				// Only the row for the active sort column shows an arrow: sign_down when
				// descending, sign_up when ascending.
				if (PicturesViewOptions.getOrderBy() == MediaStore.Images.Media.DATE_TAKEN)
					((TextView) view.findViewById(R.id.sign))
							.setText(PicturesViewOptions.getOrderDesc() ? sign_down
									: sign_up);
				else
					((TextView) view.findViewById(R.id.sign)).setText("");
			} else if (position == 1) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_order_by_name));
				if (PicturesViewOptions.getOrderBy() == MediaStore.Images.Media.DISPLAY_NAME)
					((TextView) view.findViewById(R.id.sign))
							.setText(PicturesViewOptions.getOrderDesc() ? sign_down
									: sign_up);
				else
					((TextView) view.findViewById(R.id.sign)).setText("");
			} else if (position == 2) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_show_names));
				((TextView) view.findViewById(R.id.sign))
						.setText(PicturesViewOptions.getShowNames() ? sign_checked
								: "");
			} else if (position == 3) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_switch_to_colors));
				((TextView) view.findViewById(R.id.sign)).setText("");
			} else {
				((TextView) view.findViewById(R.id.text1)).setText("");
				((TextView) view.findViewById(R.id.sign)).setText("");
			}
		}
	}

	private class ColorsModeAdapter extends ArrayAdapter<String> {

		/**
		 * One real row (switch to pictures), so the parked hidden row is index 1.
		 */
		private final int count = 1;
		private boolean updating = false;

		public ColorsModeAdapter(Context context) {
			super(context, R.layout.spinner_item, R.id.text1);
		}

		public void update() {
			updating = true;
			notifyDataSetChanged();
			setSelection(count);
			updating = false;
		}

		@Override
		public int getCount() {
			return updating ? count + 1 : count;
		}

		/**
		 * Positions below count are the real rows; the parked row and anything beyond return
		 * false.
		 */
		boolean isItemEnabled(int position) {
			return position < count;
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
			return getDropDownView(position, convertView, parent);
		}

		private void updateItemView(View view, int position) {

			if (position == 0) {
				((TextView) view.findViewById(R.id.text1)).setText(getContext()
						.getString(R.string.txt_switch_to_pictures));
				((TextView) view.findViewById(R.id.sign)).setText("");
			} else {
				((TextView) view.findViewById(R.id.text1)).setText("");
				((TextView) view.findViewById(R.id.sign)).setText("");
			}
		}
	}

	interface Listener {
		void onOptionsChanged();

		void onModeChanged(int mode);
	}
}
