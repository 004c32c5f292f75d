/*
 * A CardView whose height is measured with the width's measure spec, so the height gets the same
 * size limit and mode as the width.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class CardView extends android.support.v7.widget.CardView {

    public CardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    }
}
