/*
 * Supplies one shared LayoutInflater factory that builds CustomEditText for tags named exactly
 * CustomEditText and returns null for every other tag, so the inflater creates those views itself.
 */
package com.daltarex.newspapertracking.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.daltarex.newspapertracking.view.CustomEditText;

public final class CustomViewFactory implements LayoutInflater.Factory {

	private static class CustomViewFactoryLoader {
		private static CustomViewFactory instance = new CustomViewFactory();
	}

	public static synchronized CustomViewFactory getInstance() {
		return CustomViewFactoryLoader.instance;
	}

	private CustomViewFactory() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// The match is on the bare tag name, so a fully qualified class name in XML does not reach
		// this branch.
		if (TextUtils.equals(name, "CustomEditText")) {
			return new CustomEditText(context, attrs);
		} else {
			return null;
		}
	}
}
