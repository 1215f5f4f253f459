/*
 * Caps the width of a RelativeLayout from the screen size and centers it in a FrameLayout-style
 * parent through layout params that it sets on every measure. The cap is computed once, when the
 * view is constructed.
 */
package rom.burger.utilities.bitmap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout
{
    public CustomRelativeLayout(final Context p_context)
    {
        super(p_context);
        init(p_context);
    }

    public CustomRelativeLayout(final Context p_context, final AttributeSet p_attrs)
    {
        super(p_context, p_attrs);
        init(p_context);
    }

    public CustomRelativeLayout(final Context p_context, final AttributeSet p_attrs, final int p_defStyle)
    {
        super(p_context, p_attrs, p_defStyle);
        init(p_context);
    }

    private void init(final Context p_context)
    {
        final Point screen = new Point();
        Utilities.getScreenSize(p_context, screen);

        // For a 1080x1920 screen, the short side is 1080 and two thirds of the long side is 1280,
        // so width becomes 1280; onMeasure then limits it to the space the parent offers.
        final int minWidth = Math.max(screen.x, screen.y) * 2 / 3;

        this.width = Math.min(screen.x, screen.y);
        this.width = Math.max(this.width, minWidth);
    }

    int width = 0;

    @Override
    protected void onMeasure(final int p_widthMeasureSpec, final int p_heightMeasureSpec)
    {
        final int height = MeasureSpec.getSize(p_heightMeasureSpec);
        // The width is never more than the parent's offered width.
        final int minWidth = Math.min(this.width, MeasureSpec.getSize(p_widthMeasureSpec));

        this.setMeasuredDimension(minWidth, height);

        // The layout params are replaced on each measure, which keeps the width the parent uses
        // pinned to the cap and the view centered.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(minWidth, height);
        lp.gravity = Gravity.CENTER;
        this.setLayoutParams(lp);
        super.onMeasure(p_widthMeasureSpec, p_heightMeasureSpec);
    }
}
