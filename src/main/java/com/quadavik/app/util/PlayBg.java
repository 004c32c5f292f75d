/*
 * Draws a rounded purple strip that ends 50dp short of the right edge, a darker fill whose length
 * follows progress over max, and one white bar per value once peaks are set. The setters store
 * values and redraw; setMax stores the range that onDraw divides by.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class PlayBg extends FrameLayout {

	int max = 100;
	int progress = 0;
	float[] peaks;

	public PlayBg(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		final float density = getContext().getResources().getDisplayMetrics().density;

		float[] bgCorners = new float[]{22 * density, 22* density, 22 * density, 22 * density, 22 * density, 22 * density, 22 * density, 22 * density};

		Path background_path = new Path();
		background_path.addRoundRect(new RectF(0, 0, w - 50 * density, h), bgCorners, Path.Direction.CW);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFF8955A9);
		p.setStyle(Paint.Style.FILL);
		canvas.drawPath(background_path, p);


		Path p_progress = new Path();
		// The fill starts 45dp in; at density 1 with w 400 and progress 50 of 100, the right edge
		// is 45 + 0.5 * 250 = 170.
		p_progress.addRect(new RectF(45 * density, 0, 45* density + (((float) progress/ (float) max) * (w - 150 *density)),  h), Path.Direction.CW);
		p.setColor(0xFF593589);
		canvas.drawPath(p_progress, p);

		if (peaks != null) {
			float bars_height = h - 10 * density;
			final RectF r = new RectF();
			float bars_width = ((w - 150 * density) / peaks.length) - 2 * density;

			p.setColor(0XFFFFFFFF);
			for (int i = 0; i < peaks.length; i++) {
				r.left = (45 * density) + (i * ((w - 150 * density) / peaks.length));
				r.right = r.left + bars_width;
				// Each bar is at least 2dp tall; at density 1 and h 60 (bars_height 50), a peak of
				// 0 gives top 48 and a peak of 16339 gives top 30.
				r.top = Math.min(
						(bars_height - 2 * density),
						(bars_height - ((bars_height - 10 * density) * (peaks[i] / 32678f))));
				r.bottom = bars_height;

				canvas.drawRect(r, p);
			}
		}


	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN lets the view receive the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			return true;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		}
		return super.onTouchEvent(event);
	}

	public void setPeaks(float[] peaks) {
		this.peaks = peaks;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}



	public int getMax() {
		return max;
	}

	public void setMax(int max) {

		this.max = max;

		// A zero max becomes 1 so progress / max stays finite; this setter does not redraw.
		if (this.max == 0) {
			this.max = 1;
		}
	}
}
