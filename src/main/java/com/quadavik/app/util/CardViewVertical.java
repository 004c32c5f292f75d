package com.quadavik.app.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class CardViewVertical extends android.support.v7.widget.CardView {

    public CardViewVertical(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // The width spec's size is divided by 4 before multiplying by 5 (integer math), in the
        // width's mode. For example, 403 gives 500, not 503.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(widthMeasureSpec) / 4) * 5, MeasureSpec.getMode(widthMeasureSpec)));

    }
}
