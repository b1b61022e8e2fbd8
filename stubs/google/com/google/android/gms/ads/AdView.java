/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves.
 * Only the members this app calls. Ads load at once and show nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty banner view, taking a banner's size. */
public class AdView extends View {
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
				resolveSize(Math.round(AdSize.BANNER_HEIGHT * density), heightMeasureSpec));
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Loads nothing and calls no listener, unlike the library.
	 */
	public void loadAd(AdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
