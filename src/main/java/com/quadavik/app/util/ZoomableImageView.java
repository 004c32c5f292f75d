/*
 * Shows a bitmap that can be pinch-zoomed and dragged. onMeasure fits the bitmap inside the view,
 * centres it and resets the zoom to 1. handleTouch passes every event to the ScaleGestureDetector,
 * pans the image matrix while zoomed or during a two-finger gesture, and turns a near-motionless
 * touch into a click. ScaleListener multiplies zoomScale within minZoom and maxZoom and recomputes
 * the pan limits. All three share imageMatrix and the sizes saved by onMeasure, so setImageBitmap
 * has to supply the bitmap size before measuring.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class ZoomableImageView extends ImageView {

	Context context;

	Matrix imageMatrix = new Matrix();
	float bitmapWidth;
	float bitmapHeight;
	float[] matrixValues;

	ScaleGestureDetector scaleDetector;

	/**
	 * 0 means no gesture, 1 a one-finger drag, and 2 a gesture after a second pointer or a scale
	 * gesture starts.
	 */
	int touchMode = 0;
	PointF lastTouch = new PointF();
	PointF downTouch = new PointF();

	float viewWidth;
	float viewHeight;

	float baseContentWidth;
	float baseContentHeight;

	/**
	 * Margins around the fitted image at zoom 1; maxOffsetX and maxOffsetY are how far the
	 * translation may go below zero.
	 */
	float offsetX;
	float offsetY;

	float maxZoom = 4;
	float minZoom = 1;
	float zoomScale = 1;

	float maxOffsetX;
	float maxOffsetY;

	public ZoomableImageView(Context ctx, @Nullable AttributeSet attrs) {
		super(ctx, attrs);
		super.setClickable(true);
		this.context = ctx;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		this.setImageMatrix(imageMatrix);
		this.setScaleType(ScaleType.MATRIX);
		this.setOnTouchListener(this::handleTouch);
	}

	private boolean handleTouch(View v, MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		imageMatrix.getValues(matrixValues);
		float x = matrixValues[Matrix.MTRANS_X];
		float y = matrixValues[Matrix.MTRANS_Y];
		PointF point = new PointF(event.getX(), event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(event.getX(), event.getY());
				downTouch.set(lastTouch);
				touchMode = 1;
				break;

			case MotionEvent.ACTION_MOVE:
				// One finger pans only when zoomed past minZoom.
				if (touchMode == 2 || (touchMode == 1 && zoomScale > minZoom)) {
					float deltaX = point.x - lastTouch.x;
					float deltaY = point.y - lastTouch.y;
					float scaleWidth = Math.round(baseContentWidth * zoomScale);
					float scaleHeight = Math.round(baseContentHeight * zoomScale);
					// An axis whose scaled content is narrower than the view cannot move; the
					// other axis is kept so its translation stays between -maxOffset and 0.
					if (scaleWidth < viewWidth) {
						deltaX = 0;
						if (y + deltaY > 0)
							deltaY = -y;
						else if (y + deltaY < -maxOffsetY)
							deltaY = -(y + maxOffsetY);
					} else if (scaleHeight < viewHeight) {
						deltaY = 0;
						if (x + deltaX > 0)
							deltaX = -x;
						else if (x + deltaX < -maxOffsetX)
							deltaX = -(x + maxOffsetX);
					} else {
						if (x + deltaX > 0)
							deltaX = -x;
						else if (x + deltaX < -maxOffsetX)
							deltaX = -(x + maxOffsetX);

						if (y + deltaY > 0)
							deltaY = -y;
						else if (y + deltaY < -maxOffsetY)
							deltaY = -(y + maxOffsetY);
					}
					imageMatrix.postTranslate(deltaX, deltaY);
					lastTouch.set(point.x, point.y);
				}
				break;

			case MotionEvent.ACTION_UP:
				touchMode = 0;
				int xDiff = (int) Math.abs(point.x - downTouch.x);
				int yDiff = (int) Math.abs(point.y - downTouch.y);
				// A release within 3px of the down point on both axes counts as a tap.
				if (xDiff < 3 && yDiff < 3)
					performClick();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				touchMode = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				lastTouch.set(event.getX(), event.getY());
				downTouch.set(lastTouch);
				touchMode = 2;
				break;
		}

		this.setImageMatrix(imageMatrix);
		this.invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// For example, a 1000x800 view and a 500x500 bitmap give scale min(2, 1.6) = 1.6, an
		// 800x800 image, offsetX 100 and offsetY 0.
		float maxScale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);

		imageMatrix.setScale(maxScale, maxScale);
		this.setImageMatrix(imageMatrix);
		zoomScale = 1;

		offsetY = (viewHeight - maxScale * bitmapHeight) / 2;
		offsetX = (viewWidth - maxScale * bitmapWidth) / 2;
		imageMatrix.postTranslate(offsetX, offsetY);

		baseContentWidth = viewWidth - 2 * offsetX;
		baseContentHeight = viewHeight - 2 * offsetY;

		// At zoom 2 in that example, maxOffsetX is 2000 - 1000 - 400 = 600, so x may run from -600
		// to 0 and the 1600-wide image still covers the 1000-wide view.
		maxOffsetX = (viewWidth * zoomScale) - viewWidth - 2 * offsetX * zoomScale;
		maxOffsetY = (viewHeight * zoomScale) - viewHeight - 2 * offsetY * zoomScale;

		this.setImageMatrix(imageMatrix);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		requestLayout();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = 2;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			float scaleOld = zoomScale;

			zoomScale *= scaleFactor;

			// Clamping also shrinks the factor so the matrix lands exactly on the limit; zoom 3.5
			// times 1.5 becomes 4, with factor 4 / 3.5.
			if (zoomScale > maxZoom) {
				zoomScale = maxZoom;
				scaleFactor = maxZoom / scaleOld;
			} else if (zoomScale < minZoom) {
				zoomScale = minZoom;
				scaleFactor = minZoom / scaleOld;
			}

			maxOffsetX = (viewWidth * zoomScale) - viewWidth - 2 * offsetX * zoomScale;
			maxOffsetY = (viewHeight * zoomScale) - viewHeight - 2 * offsetY * zoomScale;

			// While the content does not exceed the view on some axis, scaling is about the view
			// centre and only one axis is pulled back in bounds when shrinking. Otherwise scaling
			// is about the pinch focus and both axes are clamped.
			if ((baseContentWidth * zoomScale) <= viewWidth || (baseContentHeight * zoomScale) <= viewHeight) {
				imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
				if (scaleFactor < 1) {
					imageMatrix.getValues(matrixValues);
					float x = matrixValues[Matrix.MTRANS_X];
					float y = matrixValues[Matrix.MTRANS_Y];
					if (scaleFactor < 1) {
						if (Math.round(baseContentWidth * zoomScale) < viewWidth) {
							if (y < -maxOffsetY)
								imageMatrix.postTranslate(0, -(y + maxOffsetY));
							else if (y > 0)
								imageMatrix.postTranslate(0, -y);
						} else {
							if (x < -maxOffsetX)
								imageMatrix.postTranslate(-(x + maxOffsetX), 0);
							else if (x > 0)
								imageMatrix.postTranslate(-x, 0);
						}
					}
				}
			} else {
				imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
				imageMatrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];
				if (scaleFactor < 1) {
					if (x < -maxOffsetX)
						imageMatrix.postTranslate(-(x + maxOffsetX), 0);
					else if (x > 0)
						imageMatrix.postTranslate(-x, 0);
					if (y < -maxOffsetY)
						imageMatrix.postTranslate(0, -(y + maxOffsetY));
					else if (y > 0)
						imageMatrix.postTranslate(0, -y);
				}
			}

			return true;
		}
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}
}
