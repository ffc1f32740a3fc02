/*
 * Lets the user choose which contacts a portrait topic is applied to. Each of four buttons starts
 * a contact screen when released, passing the topic id, a range name and the current state of the
 * two checkboxes. The male, female and all buttons open ContactListForUseRange with request code
 * 10. The specified button opens SpecifyContactForPortrait with request code 1. The back button
 * finishes the activity on release.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;

import com.IxveLio.ContactListForUseRange;

public class PortraitUseRange extends Activity 
{
	GridView mGrid;
	/**
	 * Stays null when the starting intent has no "topic_id" extra, and is passed on unchanged
	 * either way.
	 */
	String topic_id = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.portraituserange);
		
		Intent intent = getIntent();
        Bundle b = intent.getExtras();
        
        if (b != null) {
        	if (b.containsKey("topic_id")) {
        		topic_id = b.getString("topic_id");
        	}
        }
        
		ImageButton ib_back = (ImageButton)findViewById(R.id.back);
		// Finishes on release and returns false, so the touch is not consumed.
		ib_back.setOnTouchListener(new View.OnTouchListener() 
		{
		    //实现OnTouchListener接口      
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        //根据动作来执行代码
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            //当按钮被按下的时候做的事情
		        } 
		        else if (event.getAction() == MotionEvent.ACTION_UP) 
		        {
		            //当按钮被松开的时候做的事情
		        	finish();
		        }
				return false;
		    }
		});
		
		// Declared final so the button listeners can read its checked state when they fire.
		final CheckBox cb_repeat = (CheckBox)findViewById(R.id.cb_repeat);
		// This listener does nothing; the checkbox state matters only when a button reads it at
		// release.
		cb_repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {  
            }  
        });
		
		final CheckBox cb_apply_no_portrait = (CheckBox)findViewById(R.id.cb_apply_no_portrait);
		cb_apply_no_portrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {  
            }  
        });
		
		Button btn_apply_male = (Button)findViewById(R.id.btn_apply_male);
		// Acts on release only; the male range is sent to the contact list with request code 10.
		btn_apply_male.setOnTouchListener(new View.OnTouchListener() 
		{
		    //实现OnTouchListener接口      
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        //根据动作来执行代码
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            //当按钮被按下的时候做的事情
		        } 
		        else if (event.getAction() == MotionEvent.ACTION_UP) 
		        {
		            //当按钮被松开的时候做的事情
		        	Intent intent = new Intent(PortraitUseRange.this, ContactListForUseRange.class);
		        	Bundle bundle = new Bundle();
		        	bundle.putString("range", "male");
		        	bundle.putString("topic_id", topic_id);
		        	bundle.putBoolean("cb_repeat", cb_repeat.isChecked());
		        	bundle.putBoolean("cb_apply_no_portrait", cb_apply_no_portrait.isChecked());
		        	intent.putExtras(bundle);
	    			// The male, female and all buttons all use request code 10, so a result alone
	    			// does not tell which range was chosen.
	    			startActivityForResult(intent, 10);
		        }
				return false;
		    }
		});
		
		Button btn_apply_female = (Button)findViewById(R.id.btn_apply_female);
		// Same bundle keys as the male button, with the range "female".
		btn_apply_female.setOnTouchListener(new View.OnTouchListener() 
		{
		    //实现OnTouchListener接口      
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        //根据动作来执行代码
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            //当按钮被按下的时候做的事情
		        } 
		        else if (event.getAction() == MotionEvent.ACTION_UP) 
		        {
		            //当按钮被松开的时候做的事情
		        	Intent intent = new Intent(PortraitUseRange.this, ContactListForUseRange.class);
		        	Bundle bundle = new Bundle();
		        	bundle.putString("range", "female");
		        	bundle.putString("topic_id", topic_id);
		        	bundle.putBoolean("cb_repeat", cb_repeat.isChecked());
		        	bundle.putBoolean("cb_apply_no_portrait", cb_apply_no_portrait.isChecked());
		        	intent.putExtras(bundle);
	    			startActivityForResult(intent, 10);
		        }
				return false;
		    }
		});
		
		Button btn_apply_all = (Button)findViewById(R.id.btn_apply_all);
		// Same bundle keys again, with the range "all" to cover every contact.
		btn_apply_all.setOnTouchListener(new View.OnTouchListener() 
		{
		    //实现OnTouchListener接口      
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        //根据动作来执行代码
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            //当按钮被按下的时候做的事情
		        } 
		        else if (event.getAction() == MotionEvent.ACTION_UP) 
		        {
		            //当按钮被松开的时候做的事情
		        	Intent intent = new Intent(PortraitUseRange.this, ContactListForUseRange.class);
		        	Bundle bundle = new Bundle();
		        	bundle.putString("range", "all");
		        	bundle.putString("topic_id", topic_id);
		        	bundle.putBoolean("cb_repeat", cb_repeat.isChecked());
		        	bundle.putBoolean("cb_apply_no_portrait", cb_apply_no_portrait.isChecked());
		        	intent.putExtras(bundle);
	    			startActivityForResult(intent, 10);
		        }
				return false;
		    }
		});
		
		Button btn_apply_specified = (Button)findViewById(R.id.btn_apply_specified);
		// Unlike the other buttons, this one opens the screen for picking contacts by hand.
		btn_apply_specified.setOnTouchListener(new View.OnTouchListener() 
		{
		    //实现OnTouchListener接口      
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        //根据动作来执行代码
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            //当按钮被按下的时候做的事情
		        } 
		        else if (event.getAction() == MotionEvent.ACTION_UP) 
		        {
		            //当按钮被松开的时候做的事情
		        	Intent intent = new Intent(PortraitUseRange.this, SpecifyContactForPortrait.class);
		        	Bundle bundle = new Bundle();
		        	bundle.putString("range", "specify");
		        	bundle.putString("topic_id", topic_id);
		        	bundle.putBoolean("cb_repeat", cb_repeat.isChecked());
		        	bundle.putBoolean("cb_apply_no_portrait", cb_apply_no_portrait.isChecked());
		        	intent.putExtras(bundle);
	    			// Request code 1 sets this screen's result apart from the three range buttons.
	    			startActivityForResult(intent, 1);
		        }
				return false;
		    }
		});
	}

}
