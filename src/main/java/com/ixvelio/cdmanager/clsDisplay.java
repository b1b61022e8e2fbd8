/*
 * Reads the activity's display metrics and returns the screen width and height in pixels as one
 * Point.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * 画面サイズ取得
 */
public class clsDisplay {

	// 画面の幅・高さ（px）
	public Point getDisplaySize(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
