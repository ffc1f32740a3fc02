/*
 * Shows one topic's portraits in a paged grid fetched as XML over HTTP, and returns the tapped
 * picture to the caller as JPEG bytes. startGetData runs each request on a new worker thread and
 * hands the response to ReadXmlByPull, which builds one page of beans and reports to the
 * main-thread handler through string tags: "connecting", "complete", "isAppend", "net_error" and
 * "parser_error". The handler either replaces or extends elements. It then either installs a new
 * MyAdapter through updateUI or notifies the existing one. Scrolling to the last cell while idle
 * raises pageIndex and sets isAppend to fetch the next page. total, pageTotal, pageIndex and
 * isAppend are written on both threads.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirel.bean.PortraitBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

public class PortraitSelectorThemeMore extends Activity implements AbsListView.OnScrollListener {
	Context context;
	GridView mGrid;
	TextView nums;
	ProgressDialog dialog;
	Intent intent;
	
	private PortraitBean[] pb;
	/**
	 * Set from the ImageDomain element and prefixed to every PortraitPath, so in the XML it must
	 * come before the items that use it.
	 */
	public String urlImageDomain;
	private String urlPre;
	private String urlNext;
	private String totalPage="";
	Handler handler = null;
	/**
	 * Null until the first page's closing TopicPortrait tag is handled; the adapter reads it
	 * directly, so no adapter may exist before then.
	 */
	ArrayList<PortraitBean> elements=null;
	private boolean isconnecting;
	private AsyncImageLoader asyncImageLoader;
	private String[] imagename = {"张三","李四","王五","中罡人民","你在休息吗?"};
	String topic_id = "";
	MyAdapter ma;
	/**
	 * Stays -1 until a RowCount element is parsed, and that -1 is what the hidden count label
	 * holds at first.
	 */
	private int total = -1;
	/**
	 * Ceiling of total / pageSize, worked out in ReadXmlByPull; 0 blocks every next-page request.
	 */
	public int pageTotal = 0;
	/**
	 * Sent as the page size in every request URL, and used as the divisor for pageTotal.
	 */
	public int pageSize = 40;
	/**
	 * One-based page number sent with each request; reset to 1 by refresh, raised by scrolling,
	 * lowered again when a next page fails.
	 */
	public int pageIndex = 1;
	/**
	 * These two sizes form the image URL suffix, for example "_100X100.jpg".
	 */
	public int ICON_WIDTH = 100;
	public int ICON_HEIGHT = 100;
	/**
	 * Index just past the last visible cell, kept by onScroll and compared with the item count in
	 * onScrollStateChanged.
	 */
	int lastItem = 0;
	
	/**
	 * True while a next-page request is in flight. It tells the handler to append the parsed page
	 * to elements instead of replacing it, and blocks further page requests until the closing
	 * TopicPortrait tag, or the request's failure, clears it.
	 */
	private boolean isAppend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.portraitselectorthememore);
		
		// selected is static, so it is cleared here or a highlight from an earlier instance would
		// carry over.
		selected = -1;
		
		if (asyncImageLoader == null)
			asyncImageLoader = new AsyncImageLoader();
		
		isAppend = false;
		
		intent = getIntent();
        Bundle b = intent.getExtras();
        
        String name = "";
        
        // The title extra is read only when a topic_id is present as well.
        if (b != null) {
        	if (b.containsKey("topic_id")) {
        		topic_id = b.getString("topic_id");
        		
        		if (b != null && b.containsKey("name")) {
        			name = b.getString("name");
        		}
        	}
		}
        
        // An empty title falls back to a fixed heading.
        if (name != null) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(name);
			if (name.length() == 0) title.setText("头像主题");
		}
		
		// The application context is what MyAdapter uses to build its cell views.
		context = this.getApplicationContext();     
        
        nums =  (TextView) findViewById(R.id.nums);
        nums.setText("总数:"+total+"个");
        // Hidden until updateUI shows it with the parsed total.
        nums.setVisibility(View.GONE);
       
        mGrid = (GridView) findViewById(R.id.myGrid);
        mGrid.setOnScrollListener(this);
        
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Setting selected and redrawing makes getView put the selection frame on the
				// tapped cell.
				selected = position;
				ma.notifyDataSetChanged();

				new AlertDialog.Builder(PortraitSelectorThemeMore.this)
						.setTitle("提示")
						.setIcon(R.drawable.icon)
						.setMessage("将当前图片设置为联系人头像？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
 
									public void onClick(DialogInterface dialog, int which) {
										PortraitBean pb = elements.get(selected);
										// The icon is only set once the adapter has stored a
										// loaded image, so tapping a cell still showing the
										// default does nothing and the activity stays open.
										BitmapDrawable bm = (BitmapDrawable) pb.getIcon();
										if (bm != null) {
											Bitmap bitmap = bm.getBitmap();
											ByteArrayOutputStream baos = new ByteArrayOutputStream();// 初始化一个流对象
											bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 把bitmap100%高质量压缩
																							// 到baos
											byte[] data = baos.toByteArray();
											try {
												baos.close();
											}
											catch(IOException e)
											{
												e.printStackTrace();
											}
											
											// The caller receives the JPEG bytes under "avartar",
											// a flag naming this screen, and the bean's id, with
											// result code 10 and action "10".
											Bundle bundle = new Bundle();
											bundle.putByteArray("avartar", data);
											bundle.putBoolean("fromServerThemeMore", true);
											bundle.putString("portraitId", pb.getID());
											intent.putExtras(bundle);
											setResult(10, intent);
											intent.setAction(Integer.toString(10));
											finish();
										}
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	
                            }
                        })
                        .create().show();
            }
        });
        
		ImageButton ib_back = (ImageButton)findViewById(R.id.back);
		ib_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 根据动作来执行代码
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 当按钮被按下的时候做的事情
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// 当按钮被松开的时候做的事情
					finish();
				}
				// Returning false leaves the touch unconsumed, so the button still gets its normal
				// press handling.
				return false;
			}
		});       
		
        ImageButton btn_refresh = (ImageButton)findViewById(R.id.btn_refresh);
        // The reload fires on press, not release, and requests page 1 again; with isAppend false
        // the list is replaced.
        btn_refresh.setOnTouchListener(new View.OnTouchListener()
        {
            //实现OnTouchListener接口      
            public boolean onTouch(View v, MotionEvent event)
            {
                //根据动作来执行代码
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    //当按钮被按下的时候做的事情
                	pageIndex = 1;
                	startGetData(Util.getUrlPortraitListMore(pageSize + "", ""+pageIndex, topic_id+""), "GET");
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {

                }
                return false;
            }
        });
        
        handler = new Handler() {
			public void handleMessage(Message msg) {
				// Every message sent to this handler carries a String tag in obj.
				String m = (String) msg.obj;
				// A next page that failed is asked for again at the next scroll to the end.
				if (isAppend && ("net_error".equals(m) || "parser_error".equals(m))) {
					isAppend = false;
					pageIndex--;
				}
				if ("complete".equals(m)) {
					updateUI();
				} else if ("connecting".equals(m)) {
					// Each request posts "connecting" first, so every request opens its own
					// cancelable progress dialog, and the later tags dismiss it.
					dialog = ProgressDialog.show(PortraitSelectorThemeMore.this, "提示", "正在连网...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("isAppend".equals(m)) {
					// An appended page keeps the current adapter, so only a redraw is needed.
					ma.notifyDataSetChanged();
					dialog.dismiss();
					
				} else if ("net_error".equals(m)) {
					// Reached when the request, or the opening of the parser, throws in
					// startGetData.
					dialog.dismiss();
					new AlertDialog.Builder(PortraitSelectorThemeMore.this).setTitle("提示").setIcon(R.drawable.icon).setMessage("连网失败!")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).create().show();
				} else if ("parser_error".equals(m)) {
					dialog.dismiss();
					new AlertDialog.Builder(PortraitSelectorThemeMore.this).setTitle("提示").setIcon(R.drawable.icon).setMessage("解析错误，请重试!")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).create().show();
				}
			};
		};
        
		// First page; isAppend is false, so its list replaces elements.
		getList();
	}
	
	/**
	 * Requests the page given by pageIndex, so callers set pageIndex first.
	 */
	public void getList() {
		startGetData(Util.getUrlPortraitListMore(pageSize + "", ""+pageIndex, topic_id+""), "GET");
	}

	/**
	 * Runs only for a first load or a refresh; installing a new adapter redraws the grid from the
	 * replaced elements.
	 */
	private void updateUI() {
			dialog.dismiss();
			ma = new MyAdapter();
			mGrid.setAdapter(ma);
	        nums.setVisibility(View.VISIBLE);
			nums.setText("总数:"+total+"个");
		
	}
	/**
	 * Position of the highlighted cell, or -1 for none.
	 */
	private static int selected = -1;

	/**
	 * Builds a new vertical cell, image over one ellipsized title line, for every position;
	 * convertView is never reused.
	 */
	public class MyAdapter extends BaseAdapter 
	{   
		LinearLayout layout = null;
		ImageView iv = null;
		TextView tv = null;
		
		@Override
		public View getView(final int position,View convertView,ViewGroup parent)
		{		
			final PortraitBean pb = elements.get(position);

			layout=new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
 
			iv=new ImageView(context);
			
			iv.setLayoutParams(new GridView.LayoutParams(100,90));
			// Starts from the bean's stored icon, which is null until an image has been loaded for
			// it.
			iv.setBackgroundDrawable(pb.getIcon());
			
		    LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(100,90);
		    lll.gravity = Gravity.CENTER;
		    lll.topMargin = 5;
		    lll.leftMargin = 10;
		    lll.rightMargin = 10;
			
		    layout.addView(iv, lll);
		    
		    tv = new TextView(context);

		    tv.setTextSize(13);
		    tv.setGravity(Gravity.CENTER_HORIZONTAL);
		    tv.setTextColor(Color.BLACK);
		    tv.setText(pb.getTitle());

			tv.setMaxLines(1);
		    tv.setEllipsize(TextUtils.TruncateAt.END);
		    
		    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(110,LinearLayout.LayoutParams.WRAP_CONTENT);
		    ll.gravity = Gravity.CENTER;
		    ll.bottomMargin = 7;
			layout.addView(tv, ll);

			// Only URLs longer than 7 characters that end in ".jpg" are loaded; every URL built
			// from PortraitPath meets both tests.
			if(pb.getUrlIcon()!=null&&pb.getUrlIcon().length()>7&&pb.getUrlIcon().endsWith(".jpg")) {
				Drawable cachedImage = null;
				if (asyncImageLoader != null) {
					cachedImage = asyncImageLoader.loadDrawable(pb.getUrlIcon(),
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								// The callback ignores the drawable and only asks for a redraw;
								// the image reaches the cell through the next getView call to
								// loadDrawable.
								notifyDataSetChanged();
								pb.setUpdated(true);
							}
						});
				}
				if (cachedImage == null) {
					// Until the loader returns a drawable, the cell shows the default portrait.
					iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.portrait_default_big));
				} else {
					iv.setBackgroundDrawable(cachedImage);
					// Storing the drawable in the bean is what lets the selection dialog turn it
					// into bytes.
					pb.setIcon(cachedImage);
				}
			}
			
			if (selected == position) 
			{
				layout.setBackgroundResource(R.drawable.portrait_selected_frame);
			}
			
			return layout;			
		} 
		
		@Override
		public  final int getCount()
		{						
			// Assumes elements is set, which holds because the adapter is created only after the
			// first page is stored.
			return elements.size();
		}
		
		@Override
		public  final Object getItem(int position)
		{							
			return elements.get(position);
		}
		
		@Override
		public  final long getItemId(int position)
		{		
			return position;
		}
	}		
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AsyncImageLoader.cancel();
		// With the loader null, any later getView skips image loading and keeps the stored icon or
		// none.
		this.asyncImageLoader = null;
	}
	
	/**
	 * Opens a new thread for each call. Errors thrown by the request, or by the parser before its
	 * loop starts, post "net_error". Errors inside the parse loop post "parser_error" instead.
	 */
	public void startGetData(final String url, final String requestMethod) {
		new Thread(new Runnable(){
			public void run(){
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);

				InputStream content = null;
				InputStream inStream = null;
				try{
					boolean debug = Const.debug;
					
					isconnecting = true;
					int timeoutSocket = Const.timeoutSocket;
					HttpParams httpParameters = new BasicHttpParams();
					// Only the connection timeout comes from Const.timeoutSocket; reads use the
					// client's default.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);	
					HttpResponse response;
					 if ( "GET".endsWith(requestMethod) ) 
					 {
						   HttpGet method = new HttpGet(new URI(url));
                           response = httpClient.execute(method);
					}
					else
					{
						// The POST branch sends one empty "keywords" form field in UTF-8, on a new
						// client without the timeout params.
						HttpPost http_post = new HttpPost(new URI(url));
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("keywords", ""));
						http_post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
						response = new DefaultHttpClient().execute(http_post);
					}
					HttpEntity httpEntity = response.getEntity();
					content = httpEntity.getContent();
		    		// Parsing runs here on the worker thread; results reach the UI only through
		    		// handler messages.
		    		ReadXmlByPull(content);
				}catch (Exception e) {
					Message msg2 = Message.obtain();
					msg2.obj = "net_error";
					handler.sendMessage(msg2);
					e.printStackTrace();
				}finally{
					try{
						// The response stream is closed whether parsing finished, returned early
						// or threw.
						if(content!=null){
							content.close();
						}
						if(inStream!=null){
							inStream.close();
						}
					}catch(Exception e){
					
					}
				}
				
			}	
		}).start();
	}
	
	/**
	 * Expected shape: TopicPortrait holding RowCount, ImageDomain and PortraitItem children with
	 * Id, TopicId, Tag and PortraitPath. The page is parsed into a list of its own, which the
	 * handler gets at the closing tag. The first error inside a tag posts "parser_error" and
	 * stops; beans parsed before it are not shown.
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
	    //XmlPullParser接口使用户应用程序可以对要解析的XML的内容进行逐个访问，而不是作为处理命令发送。
	   XmlPullParser xmlpull = Xml.newPullParser();
	   xmlpull.setInput(inputStream, "utf-8");
	   int eventCode = xmlpull.getEventType();
	   PortraitBean pb = null;
	   final ArrayList<PortraitBean> page = new ArrayList<PortraitBean>();
	   while (eventCode != XmlPullParser.END_DOCUMENT) {
	           switch (eventCode) {
	           case XmlPullParser.START_DOCUMENT:
	               break;
	           case XmlPullParser.START_TAG:			
	        	   try {
		               if ("TopicPortrait".equals(xmlpull.getName())) {
		            	   // A fresh list for every page; the handler makes it the list of a first
		            	   // load or refresh, or adds it to the existing list while appending.
	                   }
		               else if("RowCount".equals(xmlpull.getName())) {
		            	   
		            	   // A blank count becomes 0, and unparsable text leaves count at 0 as
		            	   // well.
		            	   String _count = xmlpull.nextText();
		            	   if (_count == null || _count.trim().length() == 0) {
		            		   _count = "0";
		            	   }
		            	   int count = 0;
		            	   try {
		            		   count = Integer.parseInt(_count);
		            	   }
		            	   catch (Exception e) {}
		            	   total = count;	 
		            	   
		            	   try {
		            		   // For example, 85 rows with pageSize 40 leave 5, giving 85 / 40 + 1
		            		   // = 3 pages; 80 rows give exactly 2; 0 rows give 0.
		            		   int num = total % pageSize;
		            		   
		            		   if (num == 0) {
		            			   pageTotal = total / pageSize;
		            		   }
		            		   else {
		            			   pageTotal = total / pageSize + 1;
		            		   }
		            	   }
		            	   catch (Exception e) {
		            		   // Only an ArithmeticException from a pageSize of 0 can land here.
		            		   pageTotal = 0;
		            	   }
		            	   
		               }
		               else if("ImageDomain".equals(xmlpull.getName())) {
		            	   urlImageDomain = xmlpull.nextText();	            	   
		               }
		               else if("PortraitItem".equals(xmlpull.getName())) {
		            	   // The child elements below write into this bean, so one that comes
		            	   // before any PortraitItem throws and posts "parser_error".
		            	   pb = new PortraitBean();            	   
		               }
		               else if("Id".equals(xmlpull.getName())) {
		            	   String Id = xmlpull.nextText();
		            	   // Blank ids and topic ids become "0", and a blank Tag becomes a fixed
		            	   // untitled label.
		            	   if (Id == null || Id.trim().length() == 0) {
		            		   Id = "0";
		            	   }
		            	   pb.setID(Id);
		               }
		               else if("TopicId".equals(xmlpull.getName())) {
		            	   String TopicId = xmlpull.nextText();
		            	   if (TopicId == null || TopicId.trim().length() == 0) {
		            		   TopicId = "0";
		            	   }
		            	   pb.setParentID(TopicId);
		               }
		               else if("Tag".equals(xmlpull.getName())) {
		            	   String title = xmlpull.nextText();
		            	   if (title == null || title.trim().length() == 0) {
		            		   title = "未标题";
		            	   }
		            	   pb.setTitle(title);
		               }
		               else if("PortraitPath".equals(xmlpull.getName())) {
		            	   String icon_url = xmlpull.nextText();
		            	   // For example, domain "D" and path "p" give "Dp_100X100.jpg".
		            	   pb.setUrlIcon(urlImageDomain+icon_url+"_"+ICON_WIDTH+"X"+ICON_HEIGHT+".jpg");
		               }
	        	   }
	        	   catch (Exception e) {
	        		   e.printStackTrace();
	        		   
	        		   Message msg = Message.obtain();
	        		   msg.obj = "parser_error";
	        		   handler.sendMessage(msg);
	        		   
	        		   return;
	        		   
	        	   }
	               break;
	           case XmlPullParser.END_TAG:
	        	   try {
		               if ("PortraitItem".equals(xmlpull.getName())) {
		            	   // A bean joins the page only at its closing tag, so an item cut off
		            	   // mid-stream is dropped.
		            	   page.add(pb);
		               }
		               else if ("TopicPortrait".equals(xmlpull.getName())) {
		            	   // Captured now because isAppend is cleared below, before the posted
		            	   // runnable runs.
		            	   final boolean append = isAppend;
		            	   // Posted before the tag message on the same handler, so the list is
		            	   // stored before updateUI or notifyDataSetChanged runs.
		            	   handler.post(new Runnable() {
		            		   public void run() {
		            			   if (append) elements.addAll(page); else elements = page;
		            		   }
		            	   });
		            	   if (!isAppend) {
		            		   Message msg = Message.obtain();
		            		   msg.obj = "complete";
		            		   handler.sendMessage(msg);
		            	   }
		            	   else {
		            		   Message msg = Message.obtain();
		            		   msg.obj = "isAppend";
		            		   handler.sendMessage(msg);
		            		   // Clearing the flag re-enables next-page requests once this page is
		            		   // queued.
		            		   isAppend = false;
		            	   }
		               }
	        	   }
	        	   catch (Exception e) {
	        		   e.printStackTrace();
	        		   
	        		   Message msg = Message.obtain();
	        		   msg.obj = "parser_error";
	        		   handler.sendMessage(msg);
	        		   
	        		   return;
	        		   
	        	   }
	               break;
	           case XmlPullParser.TEXT:
	        	   try {
	        		   // Text outside the handled elements is read and thrown away.
	        		   xmlpull.getText();
	        	   }
	        	   catch (Exception e) {
	        		   e.printStackTrace();
	        		   
	        		   Message msg = Message.obtain();
	        		   msg.obj = "parser_error";
	        		   handler.sendMessage(msg);
	        		   
	        		   return;
	        		   
	        	   }
	               break;
	           }
	           try {
	        	   eventCode = xmlpull.next();
	           }
	           catch (Exception e) {
        		   e.printStackTrace();
        		   
        		   Message msg = Message.obtain();
        		   msg.obj = "parser_error";
        		   handler.sendMessage(msg);
        		   
        		   return;
        		   
        	   }
	   }
}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		// arg1 is the first visible position and arg2 the visible count, so for example 32 + 8 =
		// 40 equals the item count of a full first page.
		lastItem = arg1 + arg2;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		// Fetches the next page only when the last cell is on screen, the grid has stopped, pages
		// remain and no next page is already pending.
		if(lastItem == ma.getCount() && arg1 == SCROLL_STATE_IDLE && pageIndex < pageTotal && !isAppend) {
			// Set before the request starts, so later scroll stops cannot ask for the same page
			// twice.
			isAppend = true;
			pageIndex ++;
			getList();
		}   		
			
	}
   		
}
