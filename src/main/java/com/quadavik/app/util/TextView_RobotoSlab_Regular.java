/*
 * A text view that, in every constructor, loads the RobotoSlab-Regular.ttf font from the app's
 * assets and applies it, so layouts get this font without setting it themselves.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Diese Klasse repr√§sentiert eine Textbox mit dem Font Roboto-Slab-Regular
 * 
 */
public class TextView_RobotoSlab_Regular extends TextView {

	public TextView_RobotoSlab_Regular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createFont();
	}

	public TextView_RobotoSlab_Regular(Context context, AttributeSet attrs) {
		super(context, attrs);
		createFont();
	}

	public TextView_RobotoSlab_Regular(Context context) {
		super(context);
		createFont();
	}

	/**
	 * Runs after super() in each constructor, so the font loaded here replaces any typeface the
	 * XML attributes or default style set. Each call reads the asset again.
	 */
	public void createFont() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "RobotoSlab-Regular.ttf");
		setTypeface(tf);
	}
}
