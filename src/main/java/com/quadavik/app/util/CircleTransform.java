package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the source to a centered square and draws it as a circle, with
 * an optional stroked border and shadow ring.
 */
public class CircleTransform implements Transformation
{
    private boolean shadow;
    private boolean border;
    private float shadowRadius;
    private float borderWidth;
    private int shadowColor;
    private Context context;
    private int borderColor;
    private boolean secondCircle = false;
    private int secondCircleWidth = 0;
    private int secondCircleColor = 0;

    /**
     * -1 means no minimum size; only the first constructor sets it, so the second constructor
     * never upscales.
     */
    private int minWidth = -1;

    public CircleTransform(Context context, boolean border, int borderWidth, int borderColor, boolean shadow, int shadowRadius, int shadowColor, int minWidth)
    {

        this.context = context;
        this.border = border;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.shadow = shadow;
        this.shadowRadius = shadowRadius;
        this.shadowColor = shadowColor;
        this.minWidth = minWidth;

    }

    public CircleTransform(Context context, boolean border, int borderWidth, int borderColor, boolean shadow, int shadowRadius, int shadowColor,
                           boolean secondCircle, int secondCircleWidth, int secondCircleColor)
    {
        this.context = context;
        this.border = border;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.shadow = shadow;
        this.shadowRadius = shadowRadius;
        this.shadowColor = shadowColor;
        this.secondCircle = secondCircle;
        this.secondCircleWidth = secondCircleWidth;
        this.secondCircleColor = secondCircleColor;
    }

    @Override
    public Bitmap transform(Bitmap bitmap)
    {

        // Square size from the shorter side, centered in the source
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // These offsets center the square crop, e.g. a 300x200 source gives size 200, x 50, y 0.
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;

        // Manage control for MinWidth
        Bitmap squaredBitmap;

        // Check minimal width
        if (minWidth > -1 && size < minWidth) // If resize is really necessary
        {
            size = minWidth;

            int newWidth = minWidth, newHeight = minWidth;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Matrix matrix = new Matrix();

            float scaleWidth, scaleHeight;
            // Both factors divide by the shorter side, so the aspect ratio is kept and the shorter
            // side becomes minWidth, e.g. 80x60 with minWidth 120 crops the centered 60x60 (x 10)
            // and scales it by 2 to 120x120.
            if (bitmap.getWidth() > bitmap.getHeight())
            {
                scaleWidth = ((float) newWidth) / height;
                scaleHeight = ((float) newHeight) / height;
            }
            else
            {
                scaleWidth = ((float) newWidth) / width;
                scaleHeight = ((float) newHeight) / width;
            }

            // Scale Matrix
            matrix.postScale(scaleWidth, scaleHeight);
            squaredBitmap = Bitmap.createBitmap(bitmap, x, y, Math.min(width, height), Math.min(width, height), matrix, false);
        }
        else // Otherwise, let's keep it simple
        {
            squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
        }

        // Recycle the source bitmap if necessary
        if (squaredBitmap != bitmap)
        {
            bitmap.recycle();
        }

        // ARGB_8888 keeps the area outside the circle transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Configure Paint
        Paint paint = new Paint();
        // CLAMP repeats the edge pixels wherever the shader bitmap is smaller than the canvas.
        paint.setShader(new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // Radius of the circle
        float r = size / 2f;

        // The radius shrinks when border or shadow is on, e.g. size 200, border 4, shadow 6 gives
        // (200 - 8 - 12) / 2 = 90, so the circle stays centered.
        if (border || shadow)
        {
            r = (size - (borderWidth * 2) - (shadowRadius * 2)) / 2f;
        }

        // Draw the border
        if (border || shadow)
        {
            // Configure border
            Paint borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(borderWidth);

            if (shadow)
            {
                borderPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            }

            // With those numbers the center is 90 + 4 + 6 = 100 (size / 2), and the stroke radius
            // is (200 - 8 - 3) / 2 = 94.5.
            canvas.drawCircle(r + borderWidth + shadowRadius, r + borderWidth + shadowRadius, (size - (borderWidth * 2) - (shadowRadius / 2))
                    / 2f, borderPaint);
        }

        // Draw the image circle
        canvas.drawCircle(r + borderWidth + shadowRadius, r + borderWidth + shadowRadius, (size - (borderWidth * 2) - (shadowRadius)) / 2f,
                paint);

        // Free and return the new bitmap
        squaredBitmap.recycle();
        return output;
    }

    /**
     * The key names every setting that transform reads, so Picasso's cache keeps each configuration
     * apart.
     */
    @Override
    public String key()
    {
        return "circle(" + border + "," + borderWidth + "," + borderColor + "," + shadow + "," + shadowRadius + ","
                + shadowColor + "," + minWidth + ")";
    }
}
