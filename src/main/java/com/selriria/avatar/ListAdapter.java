/*
 * Backs a list view whose rows are ListElement objects of mixed kinds. Each element inflates its
 * own view and decides whether its row is clickable, while the adapter only keeps their order.
 * Section header and "more" rows are appended through the helper methods.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter {

	/**
	 * Public and changed without notifying observers, so callers must call notifyDataSetChanged
	 * after addList, removeItem or the add helpers.
	 */
	public ArrayList<ListElement> resultList;

	private LayoutInflater layoutInflater;
	private Context context;

	public ListAdapter(Context context) {
		this.context = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resultList = new ArrayList<ListElement>();
	}

	public int getCount() {
		return resultList.size();
	}

	public Object getItem(int position) {
		return resultList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return resultList.get(position).getViewForListElement(layoutInflater,
				context, convertView, position);
	}

	public void addList(List<ListElement> list) {
		resultList.addAll(list);
	}

	public void removeItem(int location) {
		resultList.remove(location);
	}

	/**
	 * Asks the element itself through isClickable, so any element can take its row out of
	 * selection.
	 */
	public boolean isEnabled(int position) {
		ListElement element = resultList.get(position);
		return element.isClickable();
	}

	/**
	 * The rotation argument is stored as the element's id through setID.
	 */
	public void addSectionHeaderItem(String text, int rotation, Activity activty) {
		SectionListElement element = new SectionListElement(activty);
		element.setText(text);
		element.setID(rotation);
		resultList.add(element);
	}

	/**
	 * Sets url on the element's public url field directly.
	 */
	public void addSectionMoreItem(String text, String url, Activity activty) {
		SectionMoreElement element = new SectionMoreElement(activty);
		element.setText(text);
		element.url = url;
		resultList.add(element);
	}

	public void addSectionHeaderItem(String text, int rotation,
			Activity activty, int index_tag) {
		SectionListElement element = new SectionListElement(activty);
		element.setText(text);
		element.setID(rotation);
		element.setIndex_tag(index_tag);
		resultList.add(element);
	}
}
