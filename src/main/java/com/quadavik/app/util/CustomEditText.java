/*
 * Edit text that loads its typeface from a font asset picked by an integer attribute when inflated
 * from XML. It reads the CustomTextView styleable, the same one the button and text view read, and
 * passes the table entry to createFont.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.quadavik.app.R;

public class CustomEditText
        extends AppCompatEditText
{

    /**
     * Ten entries, with Myriad-Pro-Regular at 4, so from index 4 onward the same attribute value
     * names a different font here than in the button and text view tables.
     */
    private String[] fonts = new String[]{
            "OpenSans-Light",               //0
            "Hind-Light",                   //1
            "Hind-Medium",                  //2
            "Hind-Regular",                 //3
            "Myriad-Pro-Regular",           //4
            "Roboto-Light",                 //5
            "Roboto-Medium",                //6
            "RobotoCondensed-Regular",      //7
            "RobotoSlab-Regular",           //8
            "SourceSansPro-Regular",        //9
    };


    public CustomEditText(Context context)
    {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs)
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

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        // No asset font is applied here.
        super(context, attrs, defStyle);
    }

    public void createFont(String fontName)
    {
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
        setTypeface(type);
    }
}
