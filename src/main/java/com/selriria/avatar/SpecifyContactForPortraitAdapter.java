/*
 * Backs a checkbox list of contacts. Each row shows a ContactInfo's name, and toggling its
 * checkbox writes the flag straight back into that ContactInfo through setIsChecked. The caller
 * reads the choices afterwards from the same list instance, which getItemList returns.
 */
package com.selriria.avatar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.IxveLio.ContactInfo;

import java.util.ArrayList;

public class SpecifyContactForPortraitAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	ArrayList<ContactInfo> itemList = null;
	Context context = null;
	public SpecifyContactForPortraitAdapter(Context context,
			ArrayList<ContactInfo> itemList) {
		this.context = context;
		mInflater = LayoutInflater.from(this.context.getApplicationContext());
		this.itemList = itemList;
	}
	
	
	public ArrayList<ContactInfo> getItemList() {
		return itemList;
	}


	/**
	 * Only replaces the reference; notifyDataSetChanged is not called here, so the caller must do
	 * it for the list to redraw.
	 */
	public void setItemList(ArrayList<ContactInfo> itemList) {
		this.itemList = itemList;
	}


	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index rather than the ContactInfo, so callers needing the contact
		// must read getItemList().get(position).
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so each row gets its
		// own listener bound to its final position.
		final ContactInfo item = itemList.get(position);
		convertView = mInflater.inflate(R.layout.specifycontactforportrait_list_item,
				null);
		TextView name = (TextView) convertView.findViewById(R.id.mname);
		name.setText(item.getContactName());
		CheckBox cb_selected = (CheckBox) convertView.findViewById(R.id.cb_selected);
		// The checked state is set before the listener is attached, so restoring it does not fire
		// the listener and rewrite the contact.
		cb_selected.setChecked(itemList.get(position).getIsChecked());
		cb_selected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					itemList.get(position).setIsChecked(true);
				} else {
					itemList.get(position).setIsChecked(false);
				}
			}
		});
		return convertView;
	}
}
