package com.quadavik.app.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * CardView.onMeasure ignores the height spec, so children are first measured square at the width.
 */
public class SquareCardview extends CardView {

    public SquareCardview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The final size is the smaller spec size. For example, specs of 300 by 200 give 200 by
        // 200. An unspecified height (a scrolling list) sets no bound, so the width is taken.
        int size = width > height && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ? height : width;

        setMeasuredDimension(size, size);

    }
}
