/*
 * Tab layout whose measuring is left wholly to TabLayout, after which it reads the tab count.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class CustomTabLayout extends TabLayout
{


    public CustomTabLayout(Context context)
    {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no tabs the call returns at once; any exception from the count is printed to the
        // stack trace and also ends the call, so it never reaches the caller.
        try
        {
            if (this.getTabCount() == 0)
                return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
}
