/*
 * Makes a ScrollView ask its single child to redraw after every scroll change when drawing is
 * hardware accelerated. Without acceleration it behaves like a plain ScrollView.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView
{
    public CustomScrollView(final Context p_context)
    {
        super(p_context);
    }

    public CustomScrollView(final Context p_context, final AttributeSet p_attrs)
    {
        super(p_context, p_attrs);
    }

    public CustomScrollView(final Context p_context, final AttributeSet p_attrs, final int p_defStyleAttr)
    {
        super(p_context, p_attrs, p_defStyleAttr);
    }

    public CustomScrollView(final Context p_context, final AttributeSet p_attrs, final int p_defStyleAttr, final int p_defStyleRes)
    {
        super(p_context, p_attrs, p_defStyleAttr, p_defStyleRes);
    }

    @Override
    protected void onScrollChanged(final int p_l, final int p_t, final int p_oldl, final int p_oldt)
    {
        super.onScrollChanged(p_l, p_t, p_oldl, p_oldt);
        // Only hardware-accelerated drawing gets the extra invalidate; postInvalidate queues a
        // redraw instead of drawing at once.
        if (this.isHardwareAccelerated())
        {
            final View child = this.getChildAt(0);
            if (child != null)
            {
                // A scroll view that has no child yet skips the redraw.
                child.postInvalidate();
            }
        }
    }
}
