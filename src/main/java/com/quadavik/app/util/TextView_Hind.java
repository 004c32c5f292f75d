/*
 * Each constructor calls createFont after super, so the font is applied whether the view is
 * inflated from XML or built in code. The typeface is read from assets again for every view.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Every constructor applies Hind-Light from assets, like EditText_Hind.
 */
public class TextView_Hind
        extends TextView
{
    public TextView_Hind(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        createFont();
    }

    public TextView_Hind(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        createFont();
    }

    public TextView_Hind(Context context)
    {
        super(context);

        createFont();
    }

    public void createFont()
    {
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "Hind-Light.ttf");
        setTypeface(type);
    }

}
