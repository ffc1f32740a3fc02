/*
 * Builds one list row per ContactInfo for the ContactListView screen, and the row's controls
 * depend on the static tabIndex. On tab 2 each row shows a used/unused toggle, which is written to
 * the database through MainMenu.instance.contactsManagerDbAdapter and mirrored in Const.mapUsed.
 * On any other tab the row shows a gender toggle that changes only the in-memory ContactInfo and
 * reveals clv.txt_save, and tapping the portrait opens or closes clv.pop. loadDrawable fetches an
 * avatar on a worker thread and hands it back through ImageCallback on the caller's thread.
 */
package com.IxveLio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.avatar.AsyncImageLoader;
import com.selriria.avatar.Const;
import com.selriria.avatar.MainMenu;
import com.selriria.avatar.R;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public ArrayList<ContactInfo>itemList;
	/**
	 * 当前的tab选择的位置，2-> 公共头像
	 */
	public static int tabIndex = 0;
	public int getTabIndex() {
		return tabIndex;
	}

	/**
	 * tabIndex is static, so setting it through any adapter changes the mode of every
	 * ContactAdapter at once.
	 */
	public void setTabIndex(int tabIndex) {
		ContactAdapter.tabIndex = tabIndex;
	}

	private AsyncImageLoader asyncImageLoader;  
	
	Drawable cachedImage;
	public ContactListView clv;
	
	/**
	 * The list is kept by reference, so later changes to it show up at the next getView once the
	 * list view redraws.
	 */
	public ContactAdapter(ContactListView clv,ArrayList<ContactInfo>list)
	{
		this.clv = clv; 
		mInflater = LayoutInflater.from(clv.getApplicationContext());
		this.itemList = list;
		if (asyncImageLoader == null) {  
			asyncImageLoader = new AsyncImageLoader();  
        }  
	}
	public ArrayList<ContactInfo> getItemList() {
		return itemList;
	}
	public void setItemList(ArrayList<ContactInfo> list) {
		this.itemList = list;
	}
	@Override
	public int getCount() {
		return this.itemList.size();
	}

	/**
	 * Returns the boxed position, not the ContactInfo, so callers must index itemList themselves.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ContactInfo contact = itemList.get(position);
		// A fresh row is inflated on every call, so the colours, visibilities and listeners below
		// always start from the layout defaults.
		View rowView = mInflater.inflate(R.layout.contact_list_item, null); 
		
		if(tabIndex == 2)
		{
			contact.hasPubPortrait();
		}
		
		final TextView name = (TextView)rowView.findViewById(R.id.mname);
		name.setText(contact.getContactName());
		final ImageButton btn_portrait = (ImageButton) rowView.findViewById(R.id.iv_p);
		// LinearLayout.LayoutParams takes pixels, so the portrait is always 100 by 100 pixels
		// whatever the screen density.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(100,100); 
		btn_portrait.setLayoutParams(ll);
		
		//如果是临时头像
		if(contact.getUpdatedIconState() == ContactInfo.STATE_UPDATED_PORTRAIT_TMP)
		{
			// A temporary portrait without bitmap_tmp keeps the layout's default background and
			// name colour.
			if(itemList.get(position).bitmap_tmp!=null)
			{
				Bitmap bp= itemList.get(position).bitmap_tmp;
				BitmapDrawable bd = new BitmapDrawable(bp);
				btn_portrait.setBackgroundDrawable(bd);				
				// The semi-transparent red name (alpha 0xaa) marks a contact showing a temporary
				// portrait, outside tab 2 only.
				if(tabIndex != 2)//公共头像
					name.setTextColor(0xaaff0000);					
			}
		}else
		{
			
			// In every state other than the temporary one, the saved bitmap is shown and the name
			// is set to black; a null bitmap leaves the defaults.
			if(itemList.get(position).bitmap != null)
			{
				Bitmap bp= itemList.get(position).bitmap;
				btn_portrait.setBackgroundDrawable(new BitmapDrawable(bp));				
				name.setTextColor(Color.BLACK);	
			}				
				
			
		}
		
		// 头像切换 ,点击事件
		btn_portrait.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {	
				// On tab 2 a tap does nothing; otherwise it toggles the popup, and on opening it
				// records which contact's portrait was chosen.
				if(tabIndex != 2){						
					if(clv.pop.isShowing())
						clv.closePop();
					else{			
						clv.portrait_selected = contact.getID();
						clv.pop.showAsDropDown(btn_portrait);
					}		
				}
				
			}			
		});
		
		
		final ImageButton btn_gender= (ImageButton) rowView.findViewById(R.id.btn_gender);	
		final ImageButton btn_use_p= (ImageButton) rowView.findViewById(R.id.btn_use_p);	
		
		// Rebuilt from Const.mapUsed on each call, where only the string "1" means used, so a
		// missing id or "0" gives false.
		contact.setUsed("1".equals(Const.mapUsed.get(contact.getID())));
		
		if(tabIndex==2){
			btn_gender.setVisibility(View.GONE);			
			btn_use_p.setVisibility(View.VISIBLE);
			if(contact.getUsed())
				btn_use_p.setBackgroundResource(R.drawable.btn_used);
			else
				btn_use_p.setBackgroundResource(R.drawable.btn_un_used);

			// The state flips on ACTION_UP only; returning false leaves the event unconsumed, so
			// normal button press handling still runs.
			btn_use_p.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP){	
												
						contact.setUsed(!contact.getUsed());						
						
						if(contact.getUsed()){
							// Presence in mapUsed or mapSex stands for "a database row exists" and
							// picks update or insert. The map is written after the database call, so
							// the next toggle takes the update path.
							if (Const.mapUsed.containsKey(contact.getID()) || Const.mapSex.containsKey(contact.getID())) 
								MainMenu.instance.contactsManagerDbAdapter.updateUsedData(contact.getID(), "1");
							else 
								MainMenu.instance.contactsManagerDbAdapter.inserUsedData(contact.getID(), "1");
							
							Const.mapUsed.put(contact.getID(), "1");
							
							btn_use_p.setBackgroundResource(R.drawable.btn_used);
						}else{
							if (Const.mapUsed.containsKey(contact.getID()) || Const.mapSex.containsKey(contact.getID())) 
								MainMenu.instance.contactsManagerDbAdapter.updateUsedData(contact.getID(), "0");
							else 
								MainMenu.instance.contactsManagerDbAdapter.inserUsedData(contact.getID(), "0");
							
							Const.mapUsed.put(contact.getID(), "0");
							
							btn_use_p.setBackgroundResource(R.drawable.btn_un_used);
						}
					}
					return false;
				}			
				
			});
			
		}else
		{
			btn_gender.setVisibility(View.VISIBLE);
			btn_use_p.setVisibility(View.GONE);
			// Female and male get their own icons, and any other value, including GENDER_UNKOWN,
			// gets the unknown icon.
			if(contact.getGender()==ContactInfo.GENDER_FEMALE)				
				btn_gender.setBackgroundResource(R.drawable.btn_gender_female);
			else if(itemList.get(position).getGender()==ContactInfo.GENDER_MALE)						
				btn_gender.setBackgroundResource(R.drawable.btn_gender_male);						
			else
				btn_gender.setBackgroundResource(R.drawable.btn_gender_unkown);
						
			btn_gender.setOnTouchListener(new View.OnTouchListener(){
	
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP){
						
						// The toggle works only while the popup is closed; it swaps the filter
						// field for the save field so the change can be saved later.
						if(!clv.pop.isShowing()){
							
							clv.txt_filter.setVisibility(View.GONE);
							clv.txt_save.setVisibility(View.VISIBLE);

							// The list is read at tap time, so after setItemList this acts on
							// whatever item now sits at this position; female becomes male, and
							// male or unknown becomes female.
							if(itemList.get(position).getGender()==ContactInfo.GENDER_FEMALE)
							{
								itemList.get(position).setGender(ContactInfo.GENDER_MALE);					
								btn_gender.setBackgroundResource(R.drawable.btn_gender_male);
								
							}
							else
							{
								itemList.get(position).setGender(ContactInfo.GENDER_FEMALE);
								btn_gender.setBackgroundResource(R.drawable.btn_gender_female);
							}	
						}
					}
					return false;
				}			
				
			});
			
		
		}
     	
		return rowView;
	}
	
	//异步加载图片
	  public Bitmap loadDrawable(final String contact_id,final ImageCallback imageCallback){
		    // The no-argument Handler binds to the calling thread's Looper, so this must be called
		    // from a thread that has one, and imageLoaded runs on that thread.
		    final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Bitmap) message.obj);
				}
		    };
		    new Thread(){
				@Override
				public void run() {
					// When the avatar lookup returns null, no message is sent and imageLoaded is
					// never called.
					Bitmap bitmap=ContactTask.getAvatarByContactID(clv, contact_id);
					if(bitmap!=null){
						Message message = handler.obtainMessage(0, bitmap);
						handler.sendMessage(message);
					}
				}	    	
		    }.start();
		    
		    // Always returns null at once; the bitmap arrives only through the callback.
		    return null;
		}
	   public interface ImageCallback{
			public void imageLoaded(Bitmap bitmap);
		}
}
