/*
 * Pins an activity to its current screen orientation and later releases it. lockOrientation
 * compares the configuration orientation with the display rotation to tell whether the device's
 * natural orientation is landscape (landscape at rotation 0 or 180, or portrait at 90 or 270) or
 * portrait. It then requests the fixed orientation that matches the current rotation for that kind
 * of device. unlockOrientation hands the choice back to the system with
 * SCREEN_ORIENTATION_UNSPECIFIED.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class clsOrientationUtil {

    /**
     * The activity is held strongly, so this helper should not outlive it.
     */
    private Activity activity;

    public clsOrientationUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     *
     * 向きをロックする
     */
    public void lockOrientation() {

        // デバイスの向きを調べる
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The configuration gives landscape or portrait, and the rotation gives the turn away from
        // the device's natural orientation; only the two together reveal that natural orientation.
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Swich the orientation according to the currently device rotation
        if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                || (configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

            // This branch handles natural-landscape devices. For example, a tablet held upright
            // reports portrait with rotation 90 or 270 and is locked to reverse portrait or
            // portrait respectively.
            if (rotation == Surface.ROTATION_0) {
                //Landscape
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_90) {
                //Reverse Portrait
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (rotation == Surface.ROTATION_180) {
                //Revers Landscape
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                //Portrait
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            // デバイスの向きを縦に固定する
            if (rotation == Surface.ROTATION_0) {
                //Portrait
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (rotation == Surface.ROTATION_90) {
                //Landscape
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_180) {
                //Reverse Portrait
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                //Reverse Landscape
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

    /**
     *
     * 向きのロックを解除する
     */
    public void unlockOrientation(){
        //デバイスの向きを変更を許可する
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
