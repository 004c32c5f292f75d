/*
 * Button that sets its typeface from a bundled font asset chosen by an integer attribute. When
 * inflated from XML, the two-argument constructor reads the first attribute of the CustomTextView
 * styleable and looks that index up in the fonts table. It then passes the name to createFont,
 * which adds ".ttf" and loads the file from assets.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.quadavik.app.R;

public class CustomButton
        extends AppCompatButton
{

    /**
     * Indices 0, 9 and 10 all map to OpenSans-Light; the attribute value must stay within 0 to 11
     * to have an entry.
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

    public CustomButton(Context context)
    {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);

        try
        {
            String fontName = "";
            // An unset attribute falls back to index 0.
            fontName = fonts[a.getInteger(0, 0)];

            createFont(fontName);

        }
        finally
        {
            a.recycle();
        }
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle)
    {
        // This constructor applies no asset font, so the typeface from the theme or style stays.
        super(context, attrs, defStyle);
    }

    public void createFont(String fontName)
    {
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
        setTypeface(type);
    }
}
