/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves.
 * Only the members this app calls. Ads load at once and show nothing.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Loads at once; once shown, it hands its reward (the amount an ad unit is set up with: 1) to the listener. */
public class RewardedAd {
	private static final int REWARD_AMOUNT = 1;
	private FullScreenContentCallback callback;

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
		loadCallback.onAdLoaded(new RewardedAd());
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		if (callback != null) {
			callback.onAdShowedFullScreenContent();
		}
		// Always rewards; the library rewards only an ad that was watched.
		listener.onUserEarnedReward(new RewardItem(REWARD_AMOUNT));
		if (callback != null) {
			callback.onAdDismissedFullScreenContent();
		}
	}
}
