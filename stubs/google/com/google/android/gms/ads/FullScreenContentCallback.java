/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves.
 * Only the members this app calls. Ads load at once and show nothing.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdShowedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdDismissedFullScreenContent() {
	}
}
