/*
 * Builds a two-tab screen inside an ActivityGroup. The first tab hosts PortraitSelectorStore and
 * the second hosts PortraitSelectorTheme, each started from an Intent whose extras come from this
 * activity's own launch Intent. The tab buttons get pressed or normal backgrounds, which are set
 * once at start and swapped by a tab-change listener whenever the user switches tabs. The TabHost
 * lives in a public static field until onDestroy clears it. When a hosted child finishes, its
 * Intent action becomes this activity's result code.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 选择头像tab
 *
 */
public class MainMenuActivityTab extends ActivityGroup  {
	// 定义tab选项卡
	public static TabHost tabHost;
	TabWidget tabWidget;
	TabHost.TabSpec ts_theme;
	// 日期、时间控件
	private TextView mDateDisplay;
	private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
  //日期与时间对话框
    final static int TIME_DIALOG_ID = 0;
    final static int DATE_DIALOG_ID = 1;


	/**
	 * Reads the optional extras name, pub, acount and project_id. A missing key keeps its default
	 * of null or false, and a null Intent or Bundle skips them all.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { // 初始化
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 无标题
        this.setContentView(R.layout.mainmenu_tab);
        String name=null;
        boolean ispub=false;
        String acount=null,project_id=null;
		Intent intent = this.getIntent();//接收数据
		if(intent!=null){//处理数据
			Bundle b = intent.getExtras(); 
			if(b!=null && b.containsKey("name"))
			 name = b.getString("name");
			if(b!=null && b.containsKey("pub"))
				 ispub = b.getBoolean("pub");
			if(b!=null && b.containsKey("acount"))
				 acount = b.getString("acount");
			if(b!=null && b.containsKey("project_id"))
				 project_id = b.getString("project_id");
		}
        // 创建TabSpec
        try {
            // 获取tabHost
            tabHost = (TabHost) findViewById(R.id.tab_home);
            tabHost.setBackgroundResource(R.drawable.menu);
            // setup with the local activity manager must come after findViewById and before
            // addTab, so that the tabs can take activity Intents as their content.
            tabHost.setup(this.getLocalActivityManager());
            // for PortraitSelectorStore
            Intent intent1 =  new Intent(MainMenuActivityTab.this, PortraitSelectorStore.class);
            Bundle b1 =  new Bundle();
            b1.putString("acount", acount);
            // Only when a name arrived and pub is false does the store tab get a fixed title and
            // the project_id; acount is passed in every case, possibly as null.
            if(name!=null && !ispub){	
            	if(name.length()>3)
            	name =name.substring(0,name.length()>3?3:name.length());
            	b1.putString("name", "头像图库");
            	b1.putString("project_id", project_id);
            }
            intent1.putExtras(b1);
            // The indicator gets a null label and icon, so the tabs are told apart only by the
            // background drawables set further down.
            TabHost.TabSpec ts_store = tabHost.newTabSpec("p_store").setIndicator(null, null).setContent(intent1);
            tabHost.addTab(ts_store);
            // for PortraitSelectorTheme
            Intent intent2 =  new Intent(MainMenuActivityTab.this, PortraitSelectorTheme.class);
            Bundle b2  =  new Bundle ();
            if(name!=null && !ispub){	
            	name =name.substring(0,name.length()>3?3:name.length());
            	b1.putString("name", "头像主题列表");
            	b1.putString("project_id", project_id);
            }
            intent2.putExtras(b1);
                ts_theme = tabHost.newTabSpec("p_theme").setIndicator(null, null).setContent(intent2);
                tabHost.addTab(ts_theme);
            
            this.tabWidget = tabHost.getTabWidget();
            for (int i = 0; i < this.tabWidget.getChildCount(); i++) {
            }
            this.getCurrentActivity();
            TabWidget tabWidget = tabHost.getTabWidget();
            // 监听TAB页卡切换
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                int i;

				@Override
                public void onTabChanged(String tabId) {
                	TabWidget tabWidget = tabHost.getTabWidget();
                    if(tabId.equals("p_store")){
                    View vie = tabWidget.getChildAt(0);
                   
   			      vie.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_p_store_pressed));
                    vie = tabWidget.getChildAt(1);
    			      vie.setBackgroundResource(R.drawable.btn_p_theme);
                    }
                   
                    if(tabId.equals("p_theme")){
                    View  vie = tabWidget.getChildAt(0);
    			    vie.setBackgroundResource(R.drawable.btn_p_store);
                    vie = tabWidget.getChildAt(1);
    			    vie.setBackgroundResource(R.drawable.btn_p_theme_pressed);
                    }
                    
                }
                
                

            });
                        // 作用是设置其背景
            tabWidget.setBaselineAligned(true);
            // The listener fires only on a change, and tab 0 is already current after the first
            // addTab, so the starting backgrounds are set here by hand with the padding removed.
            View vie = tabWidget.getChildAt(0);
            vie.setBackgroundResource(R.drawable.btn_p_store_pressed);
            vie.setPadding(0, 0, 0, 0);
            vie = tabWidget.getChildAt(1);
            vie.setBackgroundResource(R.drawable.btn_p_theme);
            vie.setPadding(0, 0, 0, 0);
            tabHost.setCurrentTab(0);
        } catch (Exception ex) {
             ex.printStackTrace();
             Log.d("EXCEPTION", "" + ex.getMessage());
        }
    }
	/**
	 * Touches still go through normal dispatch, but the event is always reported as consumed,
	 * whatever the views did with it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tabHost = null;
	}
	@Override
	public void finishFromChild(Activity child) {
		// The child's action string is parsed as an integer and used as the result code, with the
		// child's Intent as data. A null action sets no result, and a non-numeric one throws
		// NumberFormatException before the child finishes.
		Intent test = child.getIntent();
		String s=test.getAction();
		Bundle bb = test.getExtras();
		if(s!=null) setResult(new Integer(s),test);
		super.finishFromChild(child);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	}


}
