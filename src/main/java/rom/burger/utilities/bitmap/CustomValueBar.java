/*
 * Draws a horizontal ruler that the user drags sideways to change a value, with the number printed
 * above the tick marks. The value is stored divided by the scale, so each pixel of drag moves the
 * reported value by one scale unit. checkValue clamps or wraps the value into min..max, snaps it
 * near multiples of 90 and returns it multiplied back by the scale. Moves send previews to the
 * Listener, a lift or cancel sends the final value, and two lifts within 300 ms reset the value to
 * 0.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class CustomValueBar extends View
{
    /**
     * Stored divided by _scale; the same number is the strong line's pixel offset from the center.
     */
    private float _value = 0;
    private float _scale = 1;
    private float _min = -100;
    private float _max = 100;
    private boolean _loop = false;
    private int _step = 40; // Step between lines, in pixels

    private float _touchX = 0;
    /**
     * Time of the last lift, used to spot a double tap.
     */
    private long _tapTime = 0;

    private Paint _paint = new Paint();
    private Listener _listener = null;

    public CustomValueBar(Context p_context)
    {
        super(p_context);
        initialize();
    }

    public CustomValueBar(Context p_context, AttributeSet p_attrs)
    {
        super(p_context, p_attrs);
        initialize();
    }

    public CustomValueBar(Context p_context, AttributeSet p_attrs, int p_defStyle)
    {
        super(p_context, p_attrs, p_defStyle);
        initialize();
    }

    public CustomValueBar(Context p_context, AttributeSet p_attrs, int p_defStyleAttr, int p_defStyleRes)
    {
        super(p_context, p_attrs, p_defStyleAttr, p_defStyleRes);
        initialize();
    }

    private void initialize()
    {
        this._paint.setTextAlign(Paint.Align.CENTER);
        this._paint.setColor(Color.WHITE);
        this._paint.setTextSize(Utilities.getDefaultTextSize(this.getContext()));
        this._paint.setStrokeCap(Paint.Cap.ROUND);
        this._paint.setStyle(Paint.Style.FILL);
        this._paint.setAntiAlias(true);
        // Fixed scale
        this._step = (int) Utilities.dpToPixels(this.getContext(), 12);
    }

    /**
     * Set value of scale
     *
     * @param p_value - value
     */
    public void setValue(float p_value)
    {
        // Divides by the current scale, so the five-argument setValue must run first to set the
        // scale and range.
        this._value = p_value / this._scale;
        this.postInvalidateDelayed(100);
    }

    /**
     * Setup value bar
     *
     * @param p_value - initial value
     * @param p_scale - scale value
     * @param p_min   - minimal value
     * @param p_max   - maximum value
     * @param p_loop  - is looping
     */
    public void setValue(float p_value, float p_scale, float p_min, float p_max, boolean p_loop)
    {
        // The scale is set before dividing so that value, min and max share units; e.g. value 45
        // with scale 0.5 is stored as 90.
        this._scale = p_scale;
        this._value = p_value / p_scale;
        this._min = p_min / p_scale;
        this._max = p_max / p_scale;
        this._loop = p_loop;
        this.postInvalidateDelayed(100);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer index bits, so multi-touch actions compare as their base
        // action.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN)
        {
            this._touchX = event.getX();
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            final float dx = event.getX();
            // The drag distance in pixels is added straight to the stored value, so with scale 2 a
            // 10-pixel drag changes the reported value by 20.
            this._value += dx - this._touchX;
            this._touchX = dx;
            onValueChanged(true);
            this.postInvalidateDelayed(100);
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            final float dx = event.getX();
            this._value += dx - this._touchX;

            if (action == MotionEvent.ACTION_UP)
            {
                long now = SystemClock.uptimeMillis();
                // E.g. lifts at 1000 ms and 1200 ms are 200 ms apart, so the second resets the
                // value to 0; the time is recorded on every lift either way.
                if ((now - this._tapTime) < 300)
                {
                    this._value = 0;
                }

                this._tapTime = now;
            }

            onValueChanged(false);
            this.postInvalidate();
        }

        // Lift, cancel and any other action return false.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int w = this.getWidth();
        final int h = this.getHeight();
        // E.g. height 90 gives c = 90 - 60 = 30: the text sits in the top 30 pixels, long ticks
        // run from 30 to 90 and short ticks from 45 to 75.
        final int c = h - (h * 2 / 3);
        final float textSize = this._paint.getTextSize();

        // Dividing the checked value back by the scale gives the strong line's pixel offset, and
        // any clamp or snap also shows in the drawing.
        float v = checkValue() / this._scale;
        canvas.drawText(String.format(Locale.US, "%.2f", v * this._scale), w / 2, c - ((c - textSize) / 2), this._paint);
        float x = w / 2 + v; // Strong line

        // Long ticks are drawn every _step pixels on both sides of the strong line, and the short
        // ticks fall halfway between them.
        for (float p = x; p < w; p += this._step)
        {
            canvas.drawLine(p, c, p, h, this._paint);
        }

        for (float p = x; p >= 0; p -= this._step)
        {
            canvas.drawLine(p, c, p, h, this._paint);
        }

        for (float p = x + this._step / 2; p < w; p += this._step)
        {
            canvas.drawLine(p, h / 2 + c, p, h / 2, this._paint);
        }

        for (float p = x + this._step / 2 - this._step; p >= 0; p -= this._step)
        {
            canvas.drawLine(p, h / 2 + c, p, h / 2, this._paint);
        }
    }

    public interface Listener
    {
        /*
         * Called when value is changed
         */
        void onValueChanged(float p_value, boolean p_preview);
    }

    /**
     * Set change value listener
     */
    public synchronized void setListener(Listener p_listener)
    {
        this._listener = p_listener;
    }

    /**
     * Checking value
     *
     * @return value based on loop, min, max range
     */
    public float checkValue()
    {
        // The clamped or wrapped result is written back to _value, so both drawing and reporting
        // change the stored value.
        if (this._loop)
        {
            if (this._value > this._max)
            {
                // Wraps once by the overshoot, e.g. min -100, max 100 and value 130 give -70.
                this._value = this._min + (this._value - this._max);
            }

            if (this._value < this._min)
            {
                this._value = this._max - (this._min - this._value);
            }
        }
        else
        {
            this._value = Math.max(this._min, this._value);
            this._value = Math.min(this._max, this._value);
        }

        float s = 10 * this._scale;
        float v = this._value * this._scale;
        // E.g. with scale 1, 95 gives n 90 and d 5, inside 10, so 90 is returned; 105 gives d 15
        // and stays 105; -95 truncates toward zero to n -90 and returns -90.
        float n = (int) (v / 90) * 90;
        float d = v - n;

        return (d > -s && d < s) ? n : v;
    }

    /**
     * Value changed
     *
     * @param p_preview - we in preview state (in moving mode)
     */
    private void onValueChanged(boolean p_preview)
    {
        // The field is read once, so a concurrent setListener cannot swap it between the null
        // check and the call.
        Listener listener = this._listener;
        if (null != listener)
        {
            listener.onValueChanged(checkValue(), p_preview);
        }
    }
}
