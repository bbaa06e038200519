/*
 * A text slide for the image slider that also carries an integer position. index() sets it and
 * returns the same slide for chaining, and getIndex() reads it back.
 */
package com.jalberio;

import android.content.Context;

import com.daimajia.slider.library.SliderTypes.TextSliderView;

/**
 * A gallery slide that knows its place in the gallery.
 */
public class CustomSliderView extends TextSliderView {
	private int index;

	public CustomSliderView(Context context) {
		super(context);
	}

	public CustomSliderView index(int index) {
		this.index = index;
		return this;
	}

	public int getIndex() {
		return index;
	}
}
