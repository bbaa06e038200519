/*
 * Stand-in for Play Services' BitmapDescriptorFactory: the one factory the app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	/**
	 * Needs no MapsInitializer here, unlike Play Services, which fails until initialized.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
