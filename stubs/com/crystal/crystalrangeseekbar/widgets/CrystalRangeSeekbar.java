// Stand-in for Crystal Range Seekbar's CrystalRangeSeekbar: a small working two-thumb bar over the
// library's default range 0..100 (it reads no XML attributes). The start value setters only store;
// apply() moves the thumbs there. The listener hears the whole-number values (Integer) when it is
// set, on apply() and while a thumb is dragged.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Values 0..100 map linearly onto the track between two thumb-radius insets, so a touch's x
 * converts back to a clamped value. apply() clamps the stored start values and raises the max to
 * at least the min. On press, the nearer thumb jumps to the finger and then follows moves without
 * crossing the other; the min thumb is chosen when the finger is left of it. The listener gets
 * both values rounded to whole numbers.
 */
public class CrystalRangeSeekbar extends View {

    private static final float MIN_VALUE = 0f;
    private static final float MAX_VALUE = 100f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    private float minStartValue = MIN_VALUE;
    private float maxStartValue = MAX_VALUE;
    private float selectedMin = MIN_VALUE;
    private float selectedMax = MAX_VALUE;
    private int draggedThumb = -1;
    private OnRangeSeekbarChangeListener onRangeSeekbarChangeListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    public void apply() {
        selectedMin = clamp(minStartValue);
        selectedMax = Math.max(selectedMin, clamp(maxStartValue));
        invalidate();
        notifyListener();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        onRangeSeekbarChangeListener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (onRangeSeekbarChangeListener != null)
            onRangeSeekbarChangeListener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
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

    private float toX(float value) {
        return left() + (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE) * width();
    }

    private float toValue(float x) {
        return clamp(MIN_VALUE + (x - left()) / width() * (MAX_VALUE - MIN_VALUE));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left(), y, left() + width(), y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        canvas.drawCircle(toX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = value < selectedMin || Math.abs(value - selectedMin) < Math.abs(value - selectedMax) ? 0 : 1;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the pressed thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb == 0)
                    selectedMin = Math.min(value, selectedMax);
                else if (draggedThumb == 1)
                    selectedMax = Math.max(value, selectedMin);
                invalidate();
                notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
