/*
 * Text view that loads its typeface from a font asset chosen by an integer attribute. When
 * inflated from XML, the two-argument constructor reads the first entry of the CustomTextView
 * styleable and maps it through the fonts table. It then hands the name to createFont, which adds
 * ".ttf" and loads the file from assets.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.quadavik.app.R;

public class CustomTextView
        extends AppCompatTextView
{

    /**
     * Same twelve entries as the button table; indices 0, 9 and 10 all resolve to OpenSans-Light,
     * and a value past 11 has no entry.
     */
    private String[] fonts = new String[]{
            "OpenSans-Light",               //0
            "Hind-Light",                   //1
            "Hind-Medium",                  //2
            "Hind-Regular",                 //3
            "Roboto-Light",                 //4
            "Roboto-Medium",                //5
            "RobotoCondensed-Regular",      //6
            "RobotoSlab-Regular",           //7
            "SourceSansPro-Regular",        //8
            "OpenSans-Light",               //9
            "OpenSans-Light",               //10
            "RobotoCondensed-Bold",         //11
    };

    public CustomTextView(Context context)
    {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);

        try
        {

            String fontName = "";
            fontName = fonts[a.getInteger(0, 0)];

            createFont(fontName);

        }
        finally
        {
            // Recycling in finally returns the TypedArray even when the lookup or the font load
            // throws.
            a.recycle();
        }
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void createFont(String fontName)
    {
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
        setTypeface(type);
    }
}
