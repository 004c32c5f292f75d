/*
 * Plain EditText that applies the Hind-Light font asset in each of its three constructors, so
 * views built from code or from XML all get it.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditText_Hind
        extends EditText
{
    public EditText_Hind(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        createFont();
    }

    public EditText_Hind(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        createFont();
    }

    public EditText_Hind(Context context)
    {
        super(context);

        createFont();
    }

    public void createFont()
    {
        // The file must sit at the root of the assets folder under exactly this name.
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "Hind-Light.ttf");
        setTypeface(type);
    }

}
