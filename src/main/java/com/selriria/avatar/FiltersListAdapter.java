/*
 * Shows a list of group names as one-line rows, appends a member count from
 * Const.mapGroupTITLE_NUMS, and highlights one selected position.
 */
package com.selriria.avatar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class FiltersListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> mData;

	/**
	 * -1 means no row is highlighted, because positions start at 0.
	 */
	private int selected=-1;

	public FiltersListAdapter(Context context, List<String> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	public void setSelected(int position){
		selected=position;
	}

	public int getSelected(){
		return selected;
	}


	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so only the selected position ever carries the
		// highlight background.
		View convertView_new=mInflater.inflate(R.layout.filter_item_list_adapter, null);
		TextView text = (TextView) convertView_new.findViewById(R.id.text);
		text.setLines(1);
		convertView_new.setTag(text);

		if(position==selected){
			convertView_new.setBackgroundResource(R.drawable.portrait_selected_bk);
		}


		String mItem = mData.get(position);
		int i=0;
		if(Const.mapGroupTITLE_NUMS.get(mItem)!=null)
             i=Const.mapGroupTITLE_NUMS.get(mItem);
		
		// A missing or zero count shows the bare name. Otherwise the name is cut to 17 characters,
		// so a 20-character name with count 5 shows its first 17 characters plus "(5)".
		if(i==0)
			text.setText(mItem);
		else{

			if (mItem.length() > 17) {
				mItem = mItem.substring(0, 17);
			}
			text.setText(mItem + "(" + i + ")");
		}


		return convertView_new;
	}

}
