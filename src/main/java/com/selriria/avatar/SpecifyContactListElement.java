/*
 * A row in the contact/group picker that shows an icon, a title with an optional count, and a
 * checkbox. Checking a row updates parent.need_update_ids, the set of contact ids picked for a
 * portrait update. Checking a group row adds every contact row in
 * parent.adapter_has_groups.resultList whose GID contains the group's title and marks those rows
 * selected. It then refreshes the adapter, so the contact checkboxes are redrawn from their
 * selected fields.
 */
package com.selriria.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IxveLio.ContactInfo;

public class SpecifyContactListElement implements ListElement {
	
	private int id = 0;
	private Bitmap bitmap;
	private Bitmap bitmap_tmp;
	private String title;
	private String cid;	//当是联系人时
	private String gid; //当是分组时
	private ContactInfo ci;	//当是联系人时
	/**
	 * Starts at -1 until setPosition is called.
	 */
	private int position = -1;
	/**
	 * Survives re-inflation: each getViewForListElement call builds a new row and seeds its
	 * checkbox from this field.
	 */
	private boolean selected = false;
	private boolean isGroup = false;
	SpecifyContactForPortrait parent;
	
	/* 分组和联系人的图标显示状态
	 * STATE_ICON_DEFAULT ： 默认图标
	 * STATE_ICON_NEED_UPDATE_START ： 需要更新图标， 并且开始更新
	 * STATE_ICON_UPDATE_SUCCESSFULLY ： 图标更新成功。
	 * STATE_ICON_UPDATE_FAILURE ： 图标更新失败
	 * */
	public int state = 0;	//0 代表默认图标；1代表开始图标；2代表更新成功；3代表更新失败
	final public int STATE_ICON_DEFAULT = 0;
	final public int STATE_ICON_NEED_UPDATE_START = 1;
	final public int STATE_ICON_UPDATE_SUCCESSFULLY = 2;
	final public int STATE_ICON_UPDATE_FAILURE = 3;
	public final int STATE_ICON_PORTRAIT_NEED_SAVE = 4;
	
	public SpecifyContactListElement(SpecifyContactForPortrait parent) {
		this.parent = parent;
	}

	public void setContactInfo(ContactInfo ci) {
		this.ci = ci;
	}

	public ContactInfo getContactInfo() {
		return ci;
	}
	
	public void setContctID(String cid) {
		this.cid = cid;
	}
	
	public String getContactID() {
		return cid;
	}
	
	/**
	 * The group id is kept as a decimal string; for example 7 becomes "7".
	 */
	public void setIsGroup(boolean isGroup, long gid) {
		this.isGroup = isGroup;
		this.gid = "" + gid;
	}
	
	public String getGroupID() {
		return gid;
	}
	
	public boolean isGroup(){
		return isGroup;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmapTmp(Bitmap bitmap) {
		this.bitmap_tmp = bitmap;
	}
	
	public Bitmap getBitmapTmp() {
		return bitmap_tmp;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.specifycontact_item;
	}

	@Override
	public boolean isClickable() {
		return true;
	}
	
	@Override
	public View getViewForListElement(LayoutInflater layoutInflater,
			Context context, View convertView, int position) {
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(getLayoutId(), null);
		TextView textView = ((TextView)layout.findViewById(R.id.title));
		ImageButton iv_p = ((ImageButton)layout.findViewById(R.id.iv_p));
		// The icon is fixed at 90 by 90 pixels with a 3-pixel margin above and below.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(90,90);     
		ll.bottomMargin = 3;
		ll.topMargin = 3;
		iv_p.setLayoutParams(ll);	
		if(isGroup()){
			iv_p.setBackgroundResource(R.drawable.icon_group);
		} else {
			// In the default state the saved portrait is shown with black text. In any other state
			// the temporary bitmap is shown and the title uses the colour 0xaaff0000, marking a
			// contact whose icon is pending or changed. A null bitmap leaves the layout's own
			// background and text colour.
			if(state==STATE_ICON_DEFAULT){
				if(bitmap != null){
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					iv_p.setBackgroundDrawable(bd);
					textView.setTextColor(Color.BLACK);
				}
			} else {
				if(bitmap_tmp != null){
					BitmapDrawable bd = new BitmapDrawable(bitmap_tmp);
					iv_p.setBackgroundDrawable(bd);
					textView.setTextColor(0xaaff0000);
				}
			}
		}
		int i = 0;
	    // The count comes from Const.mapGroupTITLE_NUMS keyed by title; for example title "Family"
	    // mapped to 3 shows "Family(3)", while a missing entry or 0 shows the bare title.
	    if(Const.mapGroupTITLE_NUMS.get(title) != null){
	    	i = Const.mapGroupTITLE_NUMS.get(title);
	    }

		if(i==0){
			textView.setText(title);
		} else {
			textView.setText(title+"("+i+")");
		}
		CheckBox cb_selected = (CheckBox) layout.findViewById(R.id.cb_selected);
		// Set before the listener is attached, so restoring the state does not trigger the
		// selection logic.
		cb_selected.setChecked(selected);
		cb_selected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(SpecifyContactListElement.this.isGroup){
					if(isChecked){
						int size = SpecifyContactListElement.this.parent.adapter_has_groups.resultList.size();
						for(int i=0 ; i<size; i++){
							ListElement le = SpecifyContactListElement.this.parent.adapter_has_groups.resultList.get(i);
							if(le instanceof SpecifyContactListElement){
								SpecifyContactListElement scle = (SpecifyContactListElement)le;
								if(!scle.isGroup){
									ContactInfo ci_tmp =scle.ci;
									// A contact is added only if its id is not already in
									// need_update_ids, so checking two overlapping groups does not
									// add it twice.
									if((ci_tmp.GID.contains(title)) && (!parent.need_update_ids.contains(ci_tmp.getID()))){
										parent.need_update_ids.add(ci_tmp.getID());
										scle.setSelected(true);
									}
								}
							}
						}
					} else {
						int size = SpecifyContactListElement.this.parent.adapter_has_groups.resultList.size();
						for(int i=0 ; i<size; i++){
							ListElement le = SpecifyContactListElement.this.parent.adapter_has_groups.resultList.get(i);
							if(le instanceof SpecifyContactListElement){
								SpecifyContactListElement scle = (SpecifyContactListElement)le;
								if(!scle.isGroup){
									ContactInfo ci_tmp =scle.ci;
									// Unchecking a group removes every matching contact, even if
									// that contact was also picked through another group or on its
									// own.
									if((ci_tmp.GID.contains(title)) && (parent.need_update_ids.contains(ci_tmp.getID()))){
										parent.need_update_ids.remove(ci_tmp.getID());
										scle.setSelected(false);
									}
								}
							}
						}
					}
					if( SpecifyContactListElement.this.parent.adapter_has_groups != null){
						// Needed so the member rows redraw with their new selected values.
						SpecifyContactListElement.this.parent.adapter_has_groups.notifyDataSetChanged();
					}
				} else {
					if(!isChecked){
						// Individual rows use cid, while group toggles use ci.getID(), so both
						// must hold the same id for one contact to keep a single entry.
						if(parent.need_update_ids.contains(cid)){
							parent.need_update_ids.remove(cid);
						}
					} else {
						if(!parent.need_update_ids.contains(cid)){
							parent.need_update_ids.add(cid);
						}
					}
				}
				// Stored last so a later re-inflation shows the state the user chose.
				selected = isChecked;
			}
		});
		return layout;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public void onClick() {
	}
	
	@Override
	public int getID() {
		return id;
	}
	
	@Override
	public void setID(int id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
