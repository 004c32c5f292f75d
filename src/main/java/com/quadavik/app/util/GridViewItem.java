/*
 * LinearLayout that measures itself as a square, for use as a grid cell.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GridViewItem extends LinearLayout
{

    public GridViewItem(Context context)
    {
        super(context);
    }


    public GridViewItem(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public GridViewItem(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
    }

    // Square item: the height follows the width
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width spec is passed for both axes, so an exact 120 px column width also makes the
        // item 120 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
