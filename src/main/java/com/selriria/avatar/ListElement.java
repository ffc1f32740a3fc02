/*
 * Contract for one row of ListAdapter: its layout, its view, clickability, an integer id, a click
 * action and a url.
 */
package com.selriria.avatar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListElement {
	public int getLayoutId();

	public View getViewForListElement(LayoutInflater layoutInflater,
			Context context, View convert, int position);

	public boolean isClickable();

	public void setID(int id);

	public int getID();

	public void onClick();

	public String getUrl();

}
