/*
 * Preference row that shows a 0–10 seek bar and stores its position as an int. The XML default is
 * captured first, then either the persisted value or that default becomes the value shown when the
 * row is bound. A new position is persisted only when the user releases the thumb.
 */
package rom.livewallpaper.fivewallpapers;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import rom.burger.utilities.bitmap.Utilities;

public final class _SeekBarPreference extends Preference {

    @SuppressWarnings("unused")
	public _SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @SuppressWarnings("unused")
    public _SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @SuppressWarnings("unused")
    public _SeekBarPreference(Context context) {
		super(context);
	}

    /**
     * Filled from the XML default in onGetDefaultValue and used as the fallback when a persisted
     * value is restored.
     */
    private int defaultValue = 0;
	private int value = 0;

    @Override
	public View onCreateView(ViewGroup parent) {
		setWidgetLayoutResource(R.layout.preference_seekbar);
		return super.onCreateView(parent);
	}

    @Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final SeekBar seekbar = view.findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
            public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Updating value here keeps the next bind showing the same position.
				persistInt(value = seekBar.getProgress());
			}
		});
		int dpValue = (int) Utilities.dpToPixels(getContext(), 20f);
		seekbar.setPadding(dpValue, 0, dpValue, 0);
		// Progress is set after the range, so a stored value above 10 is clamped to 10.
		seekbar.setMax(10);
		seekbar.setProgress(value);
	}

    @Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return defaultValue = a.getInteger(index, 0);
	}

    @Override
	protected void onSetInitialValue(boolean restoreValue, Object defv) {
		// restoreValue selects the persisted int; otherwise the default object must be an Integer.
		value = restoreValue ? getPersistedInt(defaultValue) : (Integer) defv;
	}
}
