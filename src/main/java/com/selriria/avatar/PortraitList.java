/*
 * Shows a paged list of portrait topics fetched as XML over HTTP. startGetData runs each request
 * on a new thread, and ReadXmlByPull turns the response into one page of elements. A Handler on
 * the UI thread receives string messages (connecting, complete, isAppend, parser_error, net_error)
 * and uses them to show or dismiss the progress dialog, install the adapter or raise an alert.
 * Scrolling to the bottom while idle sets isAppend and advances pageIndex, so the next page is
 * added to the list instead of replacing it, and a failed append rolls pageIndex back. Tapping a
 * row's apply button opens PortraitListMore for that topic.
 */
package com.selriria.avatar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/***
 * 头像库列表视图
 */
public class PortraitList extends ListActivity implements AbsListView.OnScrollListener {

	 /**
	  * Prefix placed before every CoverPath. It is read from the ImageDomain tag, so that tag has
	  * to come before the cover paths in the response for them to get it.
	  */
	 private String imageDomain = null;
	 Handler handler=null;
	 int id = 0;
	 /**
	  * Backing list of the adapter. It is replaced or extended only on the UI thread, by a
	  * runnable that the parser posts.
	  */
	 public    ArrayList<PortraitListElement> elements = new ArrayList<PortraitListElement>();
	 public    int selected=0;
	    LayoutInflater mInflater;
	        public MyAdapter adapter;
	        Runnable mUpdateResults;
	 
	        private AsyncImageLoader asyncImageLoader; 
	      private boolean isSearch=false;
	      /**
	       * count and pageTotal come from the RowCount tag. pageIndex starts at 1, and it is
	       * passed as a string together with pageSize to build each request URL.
	       */
	      public  int pageTotal=0;
	      public  int count=0;
	      public  int  pageSize=60;
	      public int pageIndex=1;
	      ProgressDialog dialog;
	      /**
	       * Written into every cover URL, so each cover name ends in _100X100.jpg.
	       */
	      public  int ICON_WIDTH=100;
	      public  int ICON_HEIGHT=100;
	      String url;
	      public String total;
			public String nextPage;
			private String key;
			private boolean isconnecting;
	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	             super.onCreate(savedInstanceState);
	             Window win =getWindow();
	             mInflater = LayoutInflater.from(getApplicationContext());
	             win.requestFeature(Window.FEATURE_NO_TITLE); 
	             if(asyncImageLoader==null) asyncImageLoader= new AsyncImageLoader();
	             // A new instance starts with no append pending.
	             isAppend=false;
	             setContentView(R.layout.portrait_list);
	             getListView().setOnScrollListener(this);
	             Intent it=this.getIntent();
	             Bundle bundle = it.getExtras();
	      
				final ImageButton btn_mainmenu = (ImageButton) this
						.findViewById(R.id.btn_mainmenu);
				btn_mainmenu.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
						} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
							// Closes the list on release. Returning false leaves the touch
							// unconsumed, so the button still gets it.
							finish();
						}
						return false;
					}

				});
				final ImageButton btn_refresh = (ImageButton) this
						.findViewById(R.id.btn_refresh);
				// Refresh fetches the first page again, starting on ACTION_DOWN.
				btn_refresh.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
							// Only pageIndex is reset, so with no append pending the parsed page
							// replaces the whole list.
							pageIndex=1;
							startGetData(Util.getUrlPotraitPubList(pageSize+"",
									pageIndex + ""), "GET");
						}

						return false;
					}

				});   
	             
			   // Created before getList at the end of onCreate, because the fetch thread sends to
			   // it straight away.
			   handler = new Handler() {
	                public void handleMessage(Message msg) { // handle message
	                	// Messages that arrive after finish are dropped, so nothing is shown on a
	                	// closing activity.
	                	if (isFinishing()) return;
	                	String m=(String)msg.obj;
	                 if ("complete".equals(m)){
	                    	updateUI();    	
	                 }else if ("connecting".equals(m) ){
	                  	 // Each fetch opens a new progress dialog and keeps it in dialog, and the
	                  	 // later messages dismiss it.
	                  	 dialog = ProgressDialog.show(PortraitList.this, "提示", "正在连网...", true, true);
	 			         dialog.setIcon(R.drawable.icon);
	 			         dialog.show();
	                 }else  if ("isAppend".equals(m)){
		                    // The page was already added to elements by the runnable posted just
		                    // before this message, since both go through the same queue in order.
		                    adapter.notifyDataSetChanged();
		                    dialog.dismiss();
		                 }else  if ("parser_error".equals(m)){
		                	 // The alert appears only if a progress dialog exists to dismiss.
		                	 if(dialog!=null){
		                		 dialog.dismiss();
		                	 new AlertDialog.Builder(PortraitList.this)
								.setTitle("提示")
								.setIcon(R.drawable.icon)
								.setMessage("xml解析失败!")
								.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											
										}
									}).create().show(); 
		                	 }
		                 }   else  if ("net_error".equals(m))
		                	 if(dialog!=null){
			                		 dialog.dismiss();
			                		 new AlertDialog.Builder(PortraitList.this)
								.setTitle("提示")
								.setIcon(R.drawable.icon)
								.setMessage("连网失败!")
								.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											
										}
									}).create().show(); 
		                	 }
	                }
	            };
	            getList();
	    }
	  
	    
	    
	    public void getList(){
	    	startGetData(Util.getUrlPotraitPubList(pageSize+"",pageIndex+""),"GET");
	    }

	    /**
	     * On a fresh load the parser has already made a new MyAdapter, so that adapter is
	     * installed here. Only when none exists yet is one created.
	     */
	    private void updateUI() {
	    	if (dialog != null)
				dialog.dismiss();
			if (adapter != null)
				setListAdapter(adapter);
			else 
				setListAdapter(adapter = new MyAdapter());
	    }
	    
	    /**
	     * Draws one row per entry in elements and uses the row position as its id.
	     */
	    public class MyAdapter extends BaseAdapter {
	    	
	    	 	ImageView iv=null;
	    	 	TextView tv=null;
	        public final int getCount() {
	        	return elements.size();
	        	
	        }

	        public final Object getItem(int position) {
	             return elements.get(position);
	        }

	        public final long getItemId(int position) {
	             return position;
	        }
	    	Drawable cachedImage ;
	        public View getView(int position, View convertView, ViewGroup parent) {
	             PortraitListElement pb = elements.get(position);	          
	             // Each row is inflated anew and shows the default logo until a cover image is
	             // ready.
	             View view = mInflater.inflate(R.layout.portrait_list_item, null);	             
	            	 iv = (ImageView) view.findViewById(R.id.image); 	    		 
	             iv.setBackgroundResource(R.drawable.icon_logo_default);
 		
		    	// Every URL built by the parser ends in .jpg and is longer than 7 characters, so
		    	// parsed rows pass this check. No load starts once onDestroy has cleared the
		    	// loader.
		    	if(pb.getUrlIcon()!=null  && pb.getUrlIcon().length()>7 && pb.getUrlIcon().endsWith(".jpg")){
 		    		 if(PortraitList.this.asyncImageLoader!=null)
 		    		 cachedImage = PortraitList.this.asyncImageLoader.loadDrawable(pb.getUrlIcon(), new AsyncImageLoader.ImageCallback() {
     							 
     		                    public void imageLoaded(Drawable imageDrawable, String imageUrl) { MyAdapter.this.notifyDataSetChanged();
     		                    }
     		                });
     	    		// A null drawable means the image is not ready yet. The callback then calls
     	    		// notifyDataSetChanged, which redraws the rows so that getView asks the loader
     	    		// again.
     	    		if (cachedImage == null) {
     	    			iv.setBackgroundResource(R.drawable.icon_logo_default);
     	    		} else {
     	    			 iv.setBackgroundDrawable(cachedImage);  
     	    		}
     	    		}  		   
		    			
			      // Fixes the icon at 90 by 90 pixels, while the URL asks for a 100 by 100 image.
			      LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(90, 90);//设置小图标的大小
				   iv.setLayoutParams(params); 
	             TextView tv_title= (TextView) view.findViewById(R.id.title);
	             tv_title.setText(pb.getTile());
	             TextView tv_num= (TextView) view.findViewById(R.id.num);
	             tv_num.setText("数量:"+pb.getNum());
	             ImageButton btn_apply = (ImageButton) view.findViewById(R.id.btn_apply);
					btn_apply.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
							}
							else if (arg1.getAction() == MotionEvent.ACTION_UP) {
								// On release, opens PortraitListMore with this row's id as the int
								// extra topic_id.
								Intent myIntent = new Intent(PortraitList.this, PortraitListMore.class);
								Bundle bundle = new Bundle();
								bundle.putInt("topic_id", pb.getID());
								myIntent.putExtras(bundle);
								startActivity(myIntent);
							}
							
							return false;
						}

					});    
	             return view;
	        }
	    }
	    
	    
	    /**
	     * Runs one request on a new thread. It sends connecting first, builds a client with the
	     * connection timeout from Const, then GETs the url, or for any other method POSTs it with
	     * the form field keywords set to key, and passes the body to ReadXmlByPull.
	     */
	    public void startGetData(final String url,final String m) {
			new Thread(new Runnable() {			
				@Override
				public void run() {
					Message msg = Message.obtain();
					msg.obj = "connecting";
					handler.sendMessage(msg);
					HttpEntity httpEntity;
					InputStream is=null;
					InputStream in=null;
					DefaultHttpClient httpClient=null;
					try {						
					  boolean debug=Const.debug;
					  isconnecting=true;
				      int timeoutSocket =Const.timeoutSocket;  
	    			// 1.请求连接超时
	    			  HttpParams httpParameters = new BasicHttpParams();
				      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket); 
					  httpClient = new DefaultHttpClient(httpParameters);
					  HttpResponse httpResponse = null ;
					  // Because endsWith is called on the literal, the GET branch runs when m is
					  // "GET".
					  if ("GET".endsWith(m)){
					      HttpGet method = new HttpGet(new URI(url));
						  httpResponse = httpClient.execute(method); 
					 }else{
							 HttpPost http_post = new HttpPost(new URI(url));
							 List params = new ArrayList();
							 params.add(new BasicNameValuePair("keywords", key));
							 http_post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
							 // The POST is sent by a second client built without the timeout
							 // parameters.
							 HttpClient client = new DefaultHttpClient();		 
							 httpResponse = client.execute(http_post);
			          }	
					  httpEntity = httpResponse.getEntity();
					  is = httpEntity.getContent();
					  Log.d("","is size="+is.available());
					  	  ReadXmlByPull(is);
					 } catch (Exception e) {   	
					    	// Failures in the connection, the URI or the parser setup end up here.
					    	// A failed append undoes its pageIndex step, so the same page is
					    	// requested again on the next scroll to the bottom.
					    	if(isAppend){ isAppend=false; pageIndex--; }
					    	Message msg1 = Message.obtain();
							msg1.obj = "net_error";
							handler.sendMessage(msg1);
								e.printStackTrace();	
					}finally{
						// 关闭低层流。
						try {
							if(is!=null) is.close();
							if(in!=null) in.close();
							// The stream is closed and the connection manager shut down whether
							// parsing succeeded or not.
							if(httpClient!=null) httpClient.getConnectionManager().shutdown();
						} catch (Exception e) {
						}}
				}
			}).start();
		}
	  
	    
	    /**
		 * 解析xml
		 * 
		 * @param inputStream
		 */
		public void ReadXmlByPull(InputStream inputStream) throws Exception {
			// setInput and getEventType sit outside the try, so a failure there reaches
			// startGetData and is reported as net_error. Failures inside the loop are reported as
			// parser_error.
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(inputStream, "utf-8");
			int eventCode = xmlpull.getEventType();
			try {
				boolean done = false;
				String num = "";
				PortraitListElement ple=null;
				// Topics are collected in a local list and handed to elements only on the UI
				// thread, so the adapter never sees a half-built page.
				final ArrayList<PortraitListElement> page=new ArrayList<PortraitListElement>();
				String ss=null ;
				String TilesCount = null;
				while (!done) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("FaceTopic".equals(xmlpull.getName())) {
							// A first load starts a fresh adapter. The topics are read into page,
							// which the UI thread puts in place of the list or adds to it.
							if(isAppend==false)	this.adapter =new MyAdapter();
							
						} else if ("ImageDomain".equals(xmlpull.getName())) {
							ss = xmlpull.nextText();  
							ss=ss==null?"":ss;
							ss=ss.trim().length()==0?"":ss;
							imageDomain=ss.trim();
						}  else if ("RowCount".equals(xmlpull.getName())) {
							TilesCount = xmlpull.nextText();  //图库个数
							TilesCount=TilesCount==null?"0":TilesCount;
							TilesCount=TilesCount.trim().length()==0?"0":TilesCount;
							try {
								count = Integer.parseInt(TilesCount);
							} catch (Exception e) {
								count = 0;
							}
							// 计算总页数
							try {
								// Rounds up: a count of 125 with pageSize 60 gives 2 full pages
								// plus 5 rows, so pageTotal is 3. A count of 120 gives 2, and 0
								// gives 0.
								int rest = count % pageSize;
								pageTotal = rest == 0 ? count / pageSize : count / pageSize + 1;
							} catch (Exception e) {
								pageTotal = 0;
							}
						}
						else if ("TopicItem".equals(xmlpull.getName())) {
							 // Name, Id, Count and CoverPath fill the element created here. If one
							 // of them appears before the first TopicItem, ple is null, the
							 // exception stops parsing and parser_error is sent.
							 ple=new PortraitListElement(PortraitList.this);							
						} else if ("Name".equals(xmlpull.getName())) {
							String tile = xmlpull.nextText();  
							tile=tile==null?"未标题":tile;
							tile=tile.trim().length()==0?"未标题":tile;
							
							ple.setTitle(tile);
							
						} else if ("Id".equals(xmlpull.getName())) {
							String id = xmlpull.nextText();  
							try {
								// A non-numeric Id is stored as 0.
								ple.setID(Integer.parseInt(id));	
							} catch (Exception e) {
								ple.setID(0);
								e.printStackTrace();
							}
							
						} 
						else if ("Count".equals(xmlpull.getName())) {
							num = xmlpull.nextText();  
							// An empty Count is stored as -1.
							ple.setNum(num!=null && num.trim().length()!=0?num:"-1");
							
						} else if ("CoverPath".equals(xmlpull.getName())) {
							String  urlicon = xmlpull.nextText();
							urlicon=urlicon==null?"http://":urlicon;
							urlicon=urlicon.trim().length()==0?"http://":urlicon;
							ple.setUrlIcon(imageDomain+urlicon+"_"+ICON_WIDTH+"X"+ICON_HEIGHT+".jpg");
						} 

						break;
					case XmlPullParser.END_TAG:
						if ("TopicItem".equals(xmlpull.getName())) {
							// A topic is kept only when the last Count text read is non-empty and
							// not "0".
							if(!"0".equals(num.trim()) && num.length()>0) page.add(ple);
						}else if ("FaceTopic".equals(xmlpull.getName())) {			
							        if(nextPage!=null && nextPage.length()>12)
									{
										String a = url.substring(0,
										url.lastIndexOf('/') + 1);
										url = a + nextPage;
									}
							        // isAppend is copied into append because this thread clears
							        // isAppend right afterwards, before the posted runnable runs
							        // on the UI thread.
							        final boolean append=isAppend;
							        handler.post(new Runnable() {
							        	public void run() {
							        		// When replacing, the page list itself becomes
							        		// elements.
							        		if(append) elements.addAll(page); else elements=page;
							        	}
							        });
							        // The runnable above is queued first, so the list is already
							        // in place when complete or isAppend is handled.
							        if(isAppend==false){
							    	Message msg = Message.obtain();
									msg.obj = "complete";
									handler.sendMessage(msg);
							        }else{
							        Message msg = Message.obtain();
									msg.obj = "isAppend";
									handler.sendMessage(msg);
									isAppend=false;
							        }
						}else if ("nexturl".equals(xmlpull.getName())) {			
							
						}
						break;
					case XmlPullParser.TEXT:
						String name = xmlpull.getText();
						break;
					}

					eventCode = xmlpull.next();
					if (eventCode == XmlPullParser.END_DOCUMENT) {
						Thread.sleep(200);
						break;
					}
				}
			} catch (Exception e) {   	
            	e.printStackTrace();	
				   // As with a network failure, a failed append clears isAppend and rolls
				   // pageIndex back.
				   if(isAppend){ isAppend=false; pageIndex--; }
				   Message msg = Message.obtain();
					msg.obj = "parser_error";
					handler.sendMessage(msg);
			} 
			isSearch=false;
		}	 
		   
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// With the loader cleared, getView starts no more image loads.
			this.asyncImageLoader=null;
			dialog.dismiss();
			dialog=null;
		}   
     @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {
       return super.onKeyDown(keyCode, event);
     }

	 @Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		    // lastItem is one past the last visible row: a first visible row of 50 with 10 rows
		    // visible gives 60.
		    lastItem=arg1 + arg2;
		}

		int lastItem=0;
		private boolean isAppend=false;
		/**
		 * Loads the next page only when the last row is visible, scrolling has stopped, pages
		 * remain and no append is running. For example, with 60 rows, pageIndex 1 and pageTotal 3,
		 * it sets isAppend, moves to page 2 and calls getList. isAppend then blocks repeat loads
		 * until that page arrives or fails.
		 */
		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
			// 滚动到底部且停止时加载下一页
			if(lastItem ==this.adapter.getCount() 
				&& arg1==SCROLL_STATE_IDLE
				&& this.pageIndex<this.pageTotal
				&& isAppend==false){
				isAppend=true;
				this.pageIndex++;
				getList();
				 
			    }
		}
}
