/*
 * A bar-shaped image view that works as a slider for a value from -1 to 1. It draws a track line,
 * a centre mark and its drawable as a thumb offset from the centre. Touches set the value from the
 * finger position. On release or cancel, the value is copied to an optional twin bar and passed to
 * the listener with the bar id. The orientation follows the view's shape; onDraw works it out and
 * the touch mapping reuses it.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class ValueBar extends ImageView {
	private final Paint paint = new Paint();

	private float width1, width2;
	private boolean vertical = false;
	private volatile float _value = 0.0f;
	/**
	 * Uptime of the last release, used to spot a second release within 300 ms.
	 */
	private long taptime = 0;

	private ValueBar _twin = null;
	private Listener _listener = null;
	private int _barId = -1;

	public ValueBar(Context context) {
		super(context);
		initialize(context);
	}

	public ValueBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ValueBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {

		// The track stroke is 6 dp, converted only outside the layout editor. The zero stroke for
		// the centre mark draws a one-pixel hairline.
		width1 = isInEditMode() ? 6.0f : Utilities.dpToPixels(getContext(), 6.0f);
		width2 = 0.0f;

		paint.setColor(0xd0f0e0c0);
		
		Drawable drawable = getDrawable();
		if (drawable != null)
			drawable.setFilterBitmap(true);
	}

	public float getValue() {
		return _value;
	}

	public void setValue(float value) {
		// Out-of-range input is clamped to -1 or 1. postInvalidate lets any thread set the value,
		// which is volatile for the same reason.
		if (value > 1.0f)
			value = 1.0f;
		else if (value < -1.0f)
			value = -1.0f;
		_value = value;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			float width = getWidth();
			float height = getHeight();
			// Puts the thumb centre under the finger: horizontally value = 2(x - w/2)/(w - h), so
			// in a 300 by 100 view x = 250 gives 1 and x = 150 gives 0. Vertically the sign is
			// flipped so that up is positive. A square view is skipped to avoid dividing by zero.
			if (width - height != 0.0f)
				setValue(vertical ? -2.0f * (event.getY() - height / 2.0f)
						/ (height - width) : 2.0f * (event.getX() - width / 2.0f)
						/ (width - height));
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A double tap resets the value to the centre
			if (event.getAction() == MotionEvent.ACTION_UP) {
				long newtime = SystemClock.uptimeMillis();
				if (newtime - taptime < 300)
					setValue(0.0f);
				taptime = newtime;
			}
			// The twin and listener hear only at the end of a gesture, not during the drag, and
			// after any double-tap reset.
			onValueChanged(getValue());
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		float width = getWidth();
		float height = getHeight();

		// Thumb offset in pixels: the thumb is a square with the short side, so at value 1 it
		// reaches the end of the bar. When vertical, width - height is negative, so a positive
		// value moves the thumb up, matching the touch mapping.
		float p = getValue() / 2.0f * (width - height);

		// Touches that arrive before the first draw are mapped as horizontal.
		vertical = height > width;

		if (vertical) {
			paint.setStrokeWidth(width1);
			canvas.drawLine(width / 2.0f, 0, width / 2.0f, height, paint);
			paint.setStrokeWidth(width2);
			canvas.drawLine(0.0f, height / 2.0f, width, height / 2.0f, paint);

			if (drawable != null) {
				drawable.setBounds(0, (int) (height / 2.0f - width / 2.0f + p),
						(int) width,
						(int) (height / 2.0f + width / 2.0f + p));
				drawable.draw(canvas);
			}
		} else {
			paint.setStrokeWidth(width1);
			canvas.drawLine(0, height / 2.0f, width, height / 2.0f, paint);

			paint.setStrokeWidth(width2);
			canvas.drawLine(width / 2.0f, 0, width / 2.0f, height, paint);

			if (drawable != null) {
				drawable.setBounds((int) (width / 2.0f - height / 2.0f + p), 0,
						(int) (width / 2.0f + height / 2.0f + p),
						(int) height);
				drawable.draw(canvas);
			}
		}
	}

	private synchronized ValueBar getTwin() {
		return _twin;
	}

	private synchronized void setTwinBack(ValueBar twin) {
		_twin = twin;
	}

	/**
	 * Links both bars to each other; a null twin throws NullPointerException on the back-link
	 * call.
	 */
	public synchronized void setTwin(ValueBar twin) {
		_twin = twin;
		_twin.setTwinBack(this);
	}

	private synchronized Listener getListener() {
		return _listener;
	}

	public synchronized void setListener(Listener listener, int id) {
		_listener = listener;
		_barId = id;
	}

	private void onValueChanged(float value) {
		ValueBar twin = getTwin();
		Listener listener = getListener();
		// setValue only updates the twin's display and does not call its onValueChanged, so the
		// change does not bounce back or reach the twin's listener.
		if (twin != null)
			twin.setValue(value);
		if (listener != null)
			listener.onValueChanged(_barId, value);
	}

	public interface Listener {
		void onValueChanged(int barId, float value);
	}
}
