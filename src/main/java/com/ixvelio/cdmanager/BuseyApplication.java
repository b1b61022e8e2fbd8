/*
 * Holds one analytics Tracker for the whole app, created the first time getDefaultTracker is
 * called.
 */
package com.ixvelio.cdmanager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * アプリケーションクラス（Analyticsのトラッカーを保持）
 */
public class BuseyApplication extends Application {
	// AnalyticsのトラッキングID（利用者のIDに置き換える）
	private static final String TRACKING_ID = "UA-XXXXXXXX-X";
	private Tracker mTracker;

	/**
	 * Synchronized so that two first calls at once still create only one tracker; later calls
	 * return that same instance.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
