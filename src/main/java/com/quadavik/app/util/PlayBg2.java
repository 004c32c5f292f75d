/*
 * Redraws the PlayBg bar in a second layout, using the inherited progress, max and peaks. It
 * paints a full-width dark background with 6dp corners, then the progress fill and peak bars
 * starting 50dp in over a track of w - 130dp.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PlayBg2 extends PlayBg {

	public PlayBg2(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		final float density = getContext().getResources().getDisplayMetrics().density;

		float[] bgCorners = new float[]{6 * density, 6 * density, 6 * density, 6 * density, 6 * density, 6 * density, 6 * density, 6 * density};

		Path background_path = new Path();
		background_path.addRoundRect(new RectF(0, 0, w, h), bgCorners, Path.Direction.CW);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFF280F30);
		p.setStyle(Paint.Style.FILL);
		canvas.drawPath(background_path, p);


		Path p_progress = new Path();
		// At density 1 with w 380 and progress 25 of 100, the fill ends at 50 + 0.25 * 250 =
		// 112.5.
		p_progress.addRect(new RectF(50 * density, 0, 50 * density + (((float) progress / (float) max) * (w - 130 * density)), h), Path.Direction.CW);
		p.setColor(0xFF593589);
		canvas.drawPath(p_progress, p);

		if (peaks != null) {
			float bars_height = h - 10 * density;
			final RectF r = new RectF();
			float bars_width = ((w - 130 * density) / peaks.length) - 2 * density;

			p.setColor(0XFFFFFFFF);
			for (int i = 0; i < peaks.length; i++) {
				r.left = (50 * density) + (i * ((w - 130 * density) / peaks.length));
				r.right = r.left + bars_width;
				// Same bar height rule as PlayBg, with each bar at least 2dp tall.
				r.top = Math.min(
						(bars_height - 2 * density),
						(bars_height - ((bars_height - 10 * density) * (peaks[i] / 32678f))));
				r.bottom = bars_height;

				canvas.drawRect(r, p);
			}
		}


	}
}
