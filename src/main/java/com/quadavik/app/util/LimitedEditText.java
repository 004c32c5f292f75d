package com.quadavik.app.util;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that takes at most a set number of characters. Without setMaxCharacters it takes any
 * length; the limit applies to text entered or set after it.
 */
public class LimitedEditText extends EditText {

    public LimitedEditText(Context context) {
        super(context);
    }

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxCharacters(int maxCharacters) {
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCharacters) });
    }
}
