/*
 * Lets the user reorder sort keys by long-press dragging and toggle direction by tapping. onTouch
 * records every touch point and, once a drag has begun, moves the item and popup until release.
 * onItemLongClick starts the drag at the last recorded point. Save returns the result of
 * SortOptionData.saveData, while Cancel leaves the default cancelled result.
 */
package com.ixvelio.cdmanager;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * SortOptionActivity
 *
 * クラス概要  :　並び替え指定アクティビティクラス
 * 長押しした項目を指でドラッグして優先順位を変え、タップで昇順／降順を切り替える。
 * 保存すると SortOptionData.saveData の結果（1：保存）を返し、MainActivity は一覧を読み直す。
 */
public class SortOptionActivity extends AppCompatActivity
		implements AdapterView.OnItemLongClickListener, View.OnTouchListener {
	private SortOptionData sortOptionData;
	private SortOptionViewAdapter viewAdapter;
	/**
	 * Floating image of the dragged row, placed at lastX and lastY.
	 */
	private SortPopupView popupView;			// ドラッグ中の項目の画像
	private ListView listView;
	/**
	 * Set by the long press and cleared when the finger lifts or the gesture is cancelled.
	 */
	private boolean dragging = false;
	/**
	 * onItemLongClick has no coordinates of its own, so the popup starts at these.
	 */
	private int lastX = 0;						// 最後のタッチ位置（リスト内の座標）
	private int lastY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort_option);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.sort_option_title);

		// 並び替え項目（保存済みの優先順）
		sortOptionData = new SortOptionData(this);
		viewAdapter = new SortOptionViewAdapter(this, getLayoutInflater(), sortOptionData.getData());
		popupView = new SortPopupView(this);

		listView = findViewById(R.id.sort_list);
		listView.setAdapter(viewAdapter);
		listView.setOnItemClickListener(new SortOptionViewItemClickListener(viewAdapter));
		listView.setOnItemLongClickListener(this);
		listView.setOnTouchListener(this);

		// リスナー登録
		int[] ids = {
				R.id.btn_sort_option_save,
				R.id.btn_sort_option_cancel,
		};
		for (int id : ids) {
			findViewById(id).setOnClickListener(new ButtonClickListener());
		}
	}

	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_sort_option_save:
					// 保存（1：保存済み）
					setResult(sortOptionData.saveData(viewAdapter.getSortData()));
					finish();
					break;
				case R.id.btn_sort_option_cancel:
					// No setResult here, so the caller gets the default cancelled result.
					finish();
					break;
			}
		}
	}

	// 長押しでドラッグ開始
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		dragging = true;
		viewAdapter.startDrag(position);
		// Starts at the last touch point, which onTouch recorded before the long press fired.
		popupView.startDrag(lastX, lastY, view);
		return true;
	}

	// ドラッグ中の移動・終了
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates are recorded on every event, even when not dragging, for the next long
		// press.
		lastX = (int) event.getX();
		lastY = (int) event.getY();
		if (!dragging) {
			// Returning false lets the list handle taps, long presses and scrolling normally.
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int position = listView.pointToPosition(lastX, lastY);
				// Between rows or outside the list there is no position, so only the popup moves.
				if (position != AdapterView.INVALID_POSITION) {
					viewAdapter.doDrag(position);
					viewAdapter.notifyDataSetChanged();
				}
				popupView.doDrag(lastX, lastY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				viewAdapter.stopDrag();
				popupView.stopDrag();
				break;
		}
		// Consuming events while dragging keeps the list from scrolling or clicking.
		return true;
	}
}
