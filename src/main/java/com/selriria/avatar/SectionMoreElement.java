/*
 * A ListElement holding a text and a url. It inflates its row from getLayoutId(), attaches a touch
 * listener to the image button found by id 0, and reports itself as not clickable. getUrl always
 * returns null, getID always returns 0, and setID keeps nothing.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class SectionMoreElement implements ListElement {

	private String text;
	public String url;
	Activity activty;
	public SectionMoreElement(Activity activty) {
		this.activty = activty;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public int getLayoutId() {
		return 0;
	}

	public boolean isClickable() {
		return false;
	}
	@Override
	public View getViewForListElement(LayoutInflater layoutInflater,
			Context context, View convertView, int position) {
		// Both the layout and the button lookup use id 0, as returned by getLayoutId; convertView
		// is never reused.
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(getLayoutId(), null);
		ImageButton ib = (ImageButton) layout.findViewById(0);
		ib.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
				}
				// Returns false, so the touch is never consumed.
				return false;
			}
		});
		return layout;
	}

	public void onClick() {

	}
	public int getID() {
		return 0;
	}
	public void setID(int id) {
	}
	@Override
	public String getUrl() {
		return null;
	}
}
