/*
 * Shows a translucent snapshot of a list row in its own window and moves it with the finger while
 * the row is dragged. startDrag captures the row image, records the touch origin and adds the
 * window; doDrag repositions it; stopDrag removes it. The dragging flag makes sure the window is
 * added once and removed once.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class SortPopupView extends ImageView {
   
    /**
     * Lifts the floating image 20 pixels above the touch-relative position so the finger does not
     * cover it.
     */
    private static final int Y_GAP = 20;
     
    private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private static final int BACKGROUND_COLOR = Color.argb(128, 255, 255, 255);
 
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private boolean dragging = false ;
    private int[] itemLocation = {0, 0};
    private int baseX;
    private int baseY;
 
    public SortPopupView(Context context) {
    	
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
    }
 
	public void startDrag(int x, int y, View view) {
		// Adding a view that is already attached to the WindowManager fails, so any earlier drag
		// window is removed first.
		if (dragging){
			stopDrag();
		}
		this.baseX = x;
		this.baseY = y;
		view.getLocationInWindow(itemLocation);
		setBitmap(view);
		updateLayoutParams(x, y);
		windowManager.addView(this, layoutParams);
		dragging = true;
	}
 
	public void doDrag(int x, int y) {
		if (!dragging) return;
		updateLayoutParams(x, y);
		windowManager.updateViewLayout(this, layoutParams);
	}
 
	public void stopDrag() {
		if (!dragging) return;
		windowManager.removeView(this);
		dragging = false;
	}
 
	private void setBitmap(View view) {
		// The row must already be laid out, because a bitmap cannot be created with zero width or
		// height.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), DRAG_BITMAP_CONFIG);
		final Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		view.draw(canvas);
		setImageBitmap(bitmap);
		setBackgroundColor(BACKGROUND_COLOR);
	}
 
	private void initLayoutParams(){
	        layoutParams = new WindowManager.LayoutParams();
	        layoutParams.gravity = Gravity.START | Gravity.TOP;
	        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
	        // Not focusable and not touchable, so touch events still reach the list underneath
	        // while the image follows them.
	        layoutParams.flags =
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	                |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
	                |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	        layoutParams.format = PixelFormat.TRANSLUCENT;
	        layoutParams.windowAnimations = 0;
	}
 
	private void updateLayoutParams(int x, int y){
		// Keeps the image's offset from the finger constant. Example: touch starts at y=300 over a
		// row at window y=250; moving to y=340 gives 340+250-300-20 = 270.
		layoutParams.x = x + itemLocation[0] - baseX;
		layoutParams.y = y + itemLocation[1] - baseY - Y_GAP;
	}
}
