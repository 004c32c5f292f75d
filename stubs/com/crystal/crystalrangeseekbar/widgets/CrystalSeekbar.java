// Stand-in for Crystal Range Seekbar's CrystalSeekbar: a small working one-thumb bar over the
// library's default range 0..100 (it reads no XML attributes). The start value setter only
// stores; apply() moves the thumb there. The listener hears the whole-number value (Integer) when
// it is set, on apply() and while the thumb is dragged.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {

    private static final float MIN_VALUE = 0f;
    private static final float MAX_VALUE = 100f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    private float minStartValue = MIN_VALUE;
    private float selected = MIN_VALUE;
    private OnSeekbarChangeListener onSeekbarChangeListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is fixed at 0..100 with a 10dp gray thumb, while the library also lets setters
        // change the range, colors and thumb.
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public CrystalSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public void apply() {
        selected = clamp(minStartValue);
        invalidate();
        notifyListener();
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        onSeekbarChangeListener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (onSeekbarChangeListener != null)
            onSeekbarChangeListener.valueChanged(Math.round(selected));
    }

    private float clamp(float value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float width() {
        return Math.max(1f, getWidth() - getPaddingRight() - thumbRadius - left());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float x = left() + (selected - MIN_VALUE) / (MAX_VALUE - MIN_VALUE) * width();
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left(), y, left() + width(), y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(left(), y, x, y, paint);
        canvas.drawCircle(x, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                selected = clamp(MIN_VALUE + (event.getX() - left()) / width() * (MAX_VALUE - MIN_VALUE));
                invalidate();
                notifyListener();
                return true;
            // Lifting the finger only ends the drag here, while the library also reports the final
            // value to an OnSeekbarFinalValueListener, which this stub does not offer.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }
}
