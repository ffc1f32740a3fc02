/*
 * A title-only row for a list. getViewForListElement inflates group_title_section anew on every
 * call, ignoring convertView, and puts the text from setText into section_title. The row takes no
 * clicks, has no url and its id defaults to 0.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Section header row of ListAdapter: shows its text and cannot be clicked.
 */
public class SectionListElement implements ListElement {

	private String text;
	private int id = 0;
	private int index_tag = 0;
	Activity activty;

	public SectionListElement(Activity activty) {
		this.activty = activty;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIndex_tag(int index_tag) {
		this.index_tag = index_tag;
	}

	public int getLayoutId() {
		return R.layout.group_title_section;
	}

	public boolean isClickable() {
		return false;
	}

	@Override
	public View getViewForListElement(LayoutInflater layoutInflater,
			Context context, View convertView, int position) {
		View layout = layoutInflater.inflate(getLayoutId(), null);
		TextView tv = (TextView) layout.findViewById(R.id.section_title);
		// If setText was never called the text is null and the title shows empty.
		tv.setText(text);
		return layout;
	}

	public void onClick() {

	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	@Override
	public String getUrl() {
		return null;
	}
}
