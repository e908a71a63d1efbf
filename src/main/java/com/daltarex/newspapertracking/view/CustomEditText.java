/*
 * Lets a text field act on a tap on its right-hand icon, while all other touches keep the normal
 * EditText handling.
 */
package com.daltarex.newspapertracking.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports a tap on its right compound drawable (the search icon) to an
 * OnDrawableClickListener. A tap anywhere else edits the text as usual.
 */
public class CustomEditText extends EditText {

	private OnDrawableClickListener drawableClickListener;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(OnDrawableClickListener listener) {
		this.drawableClickListener = listener;
	}

	/**
	 * A finger lifted over the right drawable goes to the listener and is consumed there, so the
	 * field does not also take it as a tap on the text.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			// Index 2 of the compound drawables is the right one; a field without a right icon
			// falls through to normal handling.
			Drawable right = getCompoundDrawables()[2];
			if (right != null
					&& event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
				drawableClickListener.onDrawableClick(this, OnDrawableClickListener.DrawablePosition.RIGHT);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
