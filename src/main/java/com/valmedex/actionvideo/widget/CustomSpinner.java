/*
 * A Spinner with no added behaviour; only the one-argument constructor keeps the context in a
 * field, which stays null with the other constructors.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

	Context context = null;

	public CustomSpinner(Context context) {
		super(context);
		this.context = context;
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}
