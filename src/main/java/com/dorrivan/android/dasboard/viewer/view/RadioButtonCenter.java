/*
 * The constructor routes android:button into mButtonDrawable through the overridden setter, and
 * onDraw places the image on every pass after RadioButton's own drawing. The layout therefore
 * needs a top padding at least as tall as the image.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.dorrivan.android.dasboard.viewer.R;

/**
 * A tab bar radio button that draws its button drawable centred in its top padding instead of at
 * its start; the text below it keeps the button's gravity.
 */
public class RadioButtonCenter extends RadioButton {
	private Drawable mButtonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
		setButtonDrawable(a.getDrawable(R.styleable.CompoundButton_android_button));
		a.recycle();
	}

	/**
	 * Kept here rather than handed to RadioButton, which would draw it at the start.
	 */
	@Override
	public void setButtonDrawable(Drawable drawable) {
		mButtonDrawable = drawable;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mButtonDrawable != null) {
			// Copies the view's current states, such as checked or pressed, so a selector drawable
			// shows the matching image.
			mButtonDrawable.setState(getDrawableState());
			int width = mButtonDrawable.getIntrinsicWidth();
			int height = mButtonDrawable.getIntrinsicHeight();
			int left = (getWidth() - width) / 2;
			// Example: a view 120 px wide with top padding 48 and a 32×32 image gives left 44 and
			// top 8; an image taller than the padding gets a negative top.
			int top = (getPaddingTop() - height) / 2;
			mButtonDrawable.setBounds(left, top, left + width, top + height);
			mButtonDrawable.draw(canvas);
		}
	}
}
