/*
 * Callback reporting a click on a view and which side, via DrawablePosition, was hit.
 */
package com.daltarex.newspapertracking.view;

import android.view.View;

public interface OnDrawableClickListener {
	public static enum DrawablePosition {
		TOP, BOTTOM, LEFT, RIGHT
	};

	public void onDrawableClick(View view, DrawablePosition target);
}
