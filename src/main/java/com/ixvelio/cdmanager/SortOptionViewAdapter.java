/*
 * Backs a ListView with the list of sort elements, showing each name with an icon for its
 * direction. The drag methods reorder that same list in place, so the caller's list, such as the
 * one from SortOptionData.getData, ends up in the new order and can be passed to saveData. A drag
 * runs as startDrag, any number of doDrag calls, then stopDrag.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SortOptionViewAdapter extends BaseAdapter  {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<SortElement> sortData;
    /**
     * Index of the element being dragged; -1 means no drag is in progress.
     */
    private int currentPosition = -1;
 
    public SortOptionViewAdapter(Context context, LayoutInflater inflater, ArrayList<SortElement> data) 
    {
        this.context = context;
        this.inflater = inflater;
 
        this.sortData = data;
    }

	public ArrayList<SortElement> getSortData()
    {
    	return sortData;
    }
 
 
    public int getCount() {
 
        return sortData.size();
    }
 
    public Object getItem(int position) {
 
        return sortData.get(position);
    }
 
    public long getItemId(int position) {
         
        return position;
    }
 
    static class ViewHolder {
        TextView name;
        ImageView img;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
 
        ViewHolder holder;
 
        // Rows are recycled: only a new row is inflated and given a ViewHolder, so the
        // findViewById lookups run once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
 
            convertView = inflater.inflate(R.layout.view_item_sort, null, false);
 
            holder.name = (TextView) convertView.findViewById(R.id.sort_title);
            holder.img = (ImageView) convertView.findViewById(R.id.sort_img);
 
            convertView.setTag(holder);
             
        } else {
             
            holder = (ViewHolder) convertView.getTag();
        }
         
        SortElement e = sortData.get(position);
        String s = e.getName();
        holder.name.setText(s);
        
        // Order 0 (ascending) shows sort_down; any other value shows sort_up.
        if(e.getOrder() == 0)
        	holder.img.setImageResource(R.mipmap.sort_down);
        else
        	holder.img.setImageResource(R.mipmap.sort_up);
        return convertView;
    }
 
	public void startDrag(int position)
	{
		currentPosition = position;
	}
	
	/**
	 * Requires startDrag to have set a valid index. It shifts the elements between the old and new
	 * index by one and puts the dragged element at the new index. Example: [A,B,C,D] with current
	 * 0 and position 2 becomes [B,C,A,D]. It does not call notifyDataSetChanged itself.
	 */
	public void doDrag(int position)
	{
		SortElement t = sortData.get(currentPosition);
		if(currentPosition < position)
		{
			for(int i = currentPosition; i < position; i++)
				sortData.set(i, sortData.get(i + 1));
		}
		else if(currentPosition > position)
		{
			for(int i = currentPosition; i > position; i--)
				sortData.set(i, sortData.get(i - 1));
		}
		
		sortData.set(position, t);
		// Tracking the new index lets repeated doDrag calls move the same element step by step.
		currentPosition = position;
	}
	
	public void stopDrag()
	{
		currentPosition = -1;
	}
}
