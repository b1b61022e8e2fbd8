/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves.
 * Only the members this app calls. Ads load at once and show nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	/** A banner's height in dp. */
	static final int BANNER_HEIGHT = 50;
	/** The width asked for, in dp. */
	final int width;

	private AdSize(int width) {
		this.width = width;
	}

	/**
	 * The height is fixed at 50dp; the library picks it from width and device.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width);
	}
}
