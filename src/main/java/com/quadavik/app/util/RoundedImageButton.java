/*
 * Shares the circle clip with RoundedImageView and keeps its own Path, which is reused on every
 * frame. The clip is set before super.onDraw, so the image is clipped, but the background that
 * View draws before onDraw is not.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton whose image is clipped to a circle.
 */
public class RoundedImageButton extends ImageButton {
    private final Path clip = new Path();

    public RoundedImageButton(Context context) {
        super(context);
    }

    public RoundedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RoundedImageView.clipToCircle(this, canvas, clip);
        super.onDraw(canvas);
    }
}
