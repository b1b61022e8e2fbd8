/*
 * Toggles a row's sort direction between 0 and 1 on tap and refreshes the list so its icon flips;
 * the change stays in the adapter's list until saved.
 */
package com.ixvelio.cdmanager;

import android.view.View;
import android.widget.AdapterView;

public class SortOptionViewItemClickListener implements AdapterView.OnItemClickListener {
 
	private SortOptionViewAdapter viewAdapter;
	
    public SortOptionViewItemClickListener(SortOptionViewAdapter viewAdapter) {
 
        this.viewAdapter = viewAdapter;
    }
 
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	SortElement e = (SortElement) viewAdapter.getItem(position);
    	
    	if(e.getOrder() == 0)
    		e.setOrder(1);
    	else
    		e.setOrder(0);
    	
    	viewAdapter.notifyDataSetChanged();
    }
}
