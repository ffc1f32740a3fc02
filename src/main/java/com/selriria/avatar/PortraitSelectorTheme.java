/*
 * Shows a grid of portrait themes fetched page by page as XML over HTTP, and lets the user pick
 * one to browse its portraits. onCreate wires the grid, the back and refresh buttons and a
 * main-thread Handler, then requests the first page. startGetData runs the request on a worker
 * thread and passes the stream to ReadXmlByPull, which builds beans and reports progress to the
 * handler as string messages ("connecting", "complete", "isAppend", "net_error", "parser_error").
 * Scrolling to the end while idle sets isAppend and requests the next page, which is added to the
 * list instead of replacing it. A result code of 10 from the theme detail screen is passed back to
 * this activity's caller with the avatar bytes and portrait id.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

/**
 * 头像选择/设置
 */
public class PortraitSelectorTheme extends Activity implements AbsListView.OnScrollListener {

	Context context;	        
	ProgressDialog dialog;
    String imageDomain;
	Intent intent;

	GridView mGrid;
	MyAdapter ma;
    TextView nums;
	private AsyncImageLoader asyncImageLoader;
	private boolean isconnecting;
	private PortraitBean [] pb;
	//父菜单
	MainMenuActivityTab parent;

	private String urlPre; //上一页地址
	private String urlNext; //下一页地址
	private String totalPage = ""; // 总页数
	Handler handler = null;
    /**
     * Beans shown by the grid. The parser changes this list only through a Runnable posted to the
     * handler, so the change happens on the main thread and before the matching "complete" or
     * "isAppend" message is handled.
     */
    ArrayList<PortraitBean> elements = null;
    
	/**
	 * Index of the highlighted cell, or -1 for none. It is static, so it outlives any one
	 * instance, which is why onCreate resets it.
	 */
	private static int selected = -1;
	
	private String[] imagename = {"张三","李四","王五","中罡人民","你在休息吗?"};

	/**
	 * Total row count taken from the RowCount element of the last response.
	 */
	public int count = 0;
	/**
	 * Derived from count and pageSize by ReadXmlByPull; paging stops once pageIndex reaches it.
	 */
	public int pageTotal = 0;
	public int pageSize = 30; //滚页数
	public int pageIndex = 1; //第几页
	public int ICON_WIDTH = 100;
	public int ICON_HEIGHT = 100;
	/**
	 * One past the index of the last visible cell, kept by onScroll for the end-of-list check.
	 */
	int lastItem = 0;
	
	/**
	 * True while a next-page request is in flight. It blocks a second scroll-triggered request,
	 * and it makes the parsed page be added to the list rather than replace it.
	 */
	private boolean isAppend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView; the platform rejects it afterwards.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		isAppend = false;
		setContentView(R.layout.portraitselectortheme);
		selected = -1; 
		
		// 上一级程序
		parent = (MainMenuActivityTab)this.getParent();

		nums = (TextView) findViewById(R.id.nums);
		nums.setText("总数:" + count + "个");
		nums.setVisibility(View.GONE);
		if (asyncImageLoader == null) {
		asyncImageLoader = new AsyncImageLoader();
		}

		String name = null;
		intent = this.getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (b.containsKey("name")) {
					name = b.getString("name");
				}
			}
		}
		if (name != null) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(name);
		}

		// 获取上下文，供MyAdapter使用
		context = this.getApplicationContext();

		// 相册列表
		mGrid = (GridView) findViewById(R.id.myGrid);
		// The scroll callbacks below drive paging.
		mGrid.setOnScrollListener(this);
		// 点击主题进入该主题的头像列表
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {

				// The adapter is refreshed so getView redraws the selection frame on the tapped
				// cell.
				selected = index;
				ma.notifyDataSetChanged();				
				
				PortraitBean pb = elements.get(index);

				Intent intent  = new Intent(PortraitSelectorTheme.this, PortraitSelectorThemeMore.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isTheme", true);
			    bundle.putString("name", pb.getTitle() + "");
				bundle.putString("url", pb.getUrlImage());	
				bundle.putString("topic_id", pb.getID());	
				
		        intent.putExtras(bundle);
				// Request code 5 is not checked later; onActivityResult looks only at the result
				// code.
				startActivityForResult(intent, 5);
			}
		});
		
		ImageButton ib_back = (ImageButton) findViewById(R.id.back);
		// Finishes on ACTION_UP. Returning false lets the button's own touch handling continue.
		ib_back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					PortraitSelectorTheme.this.finish();
				}
				return false;
			}
		});

		ImageButton btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// 重新拉取主题列表，从第一页起
					pageIndex = 1;
					// Starting again from page 1 while isAppend is false makes the response
					// replace the whole list.
					startGetData(Util.getUrlPotraitPubList(pageSize+"",pageIndex+""),"GET");
				}
				return false;
			}
		});

		// Created in onCreate, so handleMessage runs on the main thread. The worker thread reaches
		// the UI only through messages whose obj is one of the strings compared below.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				String m = (String) msg.obj;
				// A next page that failed is asked for again at the next scroll to the end.
				if (isAppend && ("net_error".equals(m) || "parser_error".equals(m))) {
					isAppend = false;
					pageIndex--;
				}

				if ("complete".equals(m)) {
					updateUI();
				} else if ("connecting".equals(m)) {
					// One progress dialog is shown per request. The branches below dismiss it when
					// the request finishes or fails.
					dialog = ProgressDialog.show(PortraitSelectorTheme.this, "提示", "正在连网...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("isAppend".equals(m)){
					// By now the posted Runnable has already added the page to elements, so a
					// refresh is all that is needed.
					ma.notifyDataSetChanged();
					dialog.dismiss();
				} else if ("net_error".equals(m)) {
					dialog.dismiss();
					AlertDialog errorDlg = new AlertDialog.Builder(
							PortraitSelectorTheme.this).setTitle("提示")
							.setIcon(R.drawable.icon).setMessage("连网失败!")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					errorDlg.show();
				} else if ("parser_error".equals(m)) {
					dialog.dismiss();
					AlertDialog errorDlg = new AlertDialog.Builder(
							PortraitSelectorTheme.this).setTitle("提示")
							.setIcon(R.drawable.icon).setMessage("解析错误，请重试!")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					errorDlg.show();
				}
			}
		};

		getList();

	} 
	public void getList(){
		startGetData(Util.getUrlPotraitPubList(pageSize+"",pageIndex+""),"GET");

	}
	// 更新UI 显示总数
	private void updateUI() {
		dialog.dismiss();
        ma = new MyAdapter();
		mGrid.setAdapter(ma);
		nums.setVisibility(View.VISIBLE); //显示
		nums.setText("总主题数:" + count + "个");
	}

	/**
	 * Runs the whole request and parse on a new thread. The GET branch is taken when mothed is
	 * "GET" (or any suffix of it); any other value sends a POST with an empty "keywords" form
	 * field.
	 */
	public void startGetData(final String url, final String mothed) {
		new Thread(new Runnable() {
			public void run() {
				InputStream is = null;
				InputStream in = null;
				
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);
				
				try {
					isconnecting = true;
					// Only the connection timeout is set from this value.
					int timeoutSocket = Const.timeoutSocket;
					// 请求参数对象，设置连接超时
					HttpParams httpParameters = new BasicHttpParams();
					
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);

					HttpClient httpClient = new DefaultHttpClient(httpParameters); // GET
					HttpResponse resp = null;
					if ("GET".endsWith(mothed)) {
						HttpGet request = new HttpGet(new URI(url));

						resp = httpClient.execute(request);
					} else {
						// POST
						HttpPost http_post = new HttpPost(new URI(url));

						List<NameValuePair> params = new ArrayList<NameValuePair>();

						params
								.add(new BasicNameValuePair("keywords",
										""));
						http_post
								.setEntity(new UrlEncodedFormEntity(params,
										"UTF-8"));
						// The POST goes through a new client built without httpParameters, so the
						// timeout above does not apply to it.
						httpClient = new DefaultHttpClient();
						resp = httpClient.execute(http_post);
					}
					
					HttpEntity entity = resp.getEntity();
					is = entity.getContent();
					// Parsing runs on this worker thread. The UI learns the outcome only through
					// handler messages.
					ReadXmlByPull(is);
				} catch (Exception e) {
					msg = Message.obtain();
					msg.obj = "net_error";
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (Exception ee) {
					}
				}
			}
		}).start();
	}

	/**
	 * 解析XML数据，目前需要显示主题名称和小图
	 * @param inputStream
	 * @throws Exception
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		Log.d("ReadXmlByPull................", "ReadXmlByPull");
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int evenType = xmlpull.getEventType();

		PortraitBean pb = null;
		// Final so that the Runnable posted at the FaceTopic end tag can capture it.
		final ArrayList<PortraitBean> page = new ArrayList<PortraitBean>();
		while (evenType != XmlPullParser.END_DOCUMENT) {
			try {
				switch (evenType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					// Each response is parsed into a page of its own; the handler replaces the
					// whole list with it, or in append mode adds it after the existing TopicItems.
					if ("FaceTopic".equals(xmlpull.getName())) {
					} 
					else if ("ImageDomain".equals(xmlpull.getName())) {
						String imageDomain = xmlpull.nextText();
						if (imageDomain == null
								|| imageDomain.trim().length() == 0)
							imageDomain = "";
						// A blank ImageDomain becomes "", so icon URLs are then made from
						// CoverPath alone.
						this.imageDomain = imageDomain.trim();
					} 
					//	处理公共参数
					else if ("RowCount".equals(xmlpull.getName())){
						String c = xmlpull.nextText();
						if (c == null || c.trim().length() == 0)
							c = "0";
						
						try{
						count = Integer.parseInt(c);						
						}catch(Exception e){
							count = 0;
						}
						try {
							int mod = count % pageSize;
							// Rounds up. For example, 65 rows at 30 per page gives mod 5, so 2 + 1
							// = 3 pages; 60 rows gives 2 pages. A pageSize of 0 throws
							// ArithmeticException, which yields 0.
							pageTotal = mod == 0 ? count / pageSize : (count / pageSize) + 1;
						} catch ( Exception e ){
							pageTotal  = 0;
						}						
						
					} 					
					else if ("TopicItem".equals(xmlpull.getName())) {						
						// Name, Id and CoverPath write into this bean, so they are expected inside
						// a TopicItem.
						pb = new PortraitBean();					
					} else if ("Name".equals(xmlpull.getName())) {
						String title = xmlpull.nextText();
						if (title == null || title.trim().length() == 0)
							title = "未标题";
						pb.setTitle(title);// 主题名称
					} else if ("Id".equals(xmlpull.getName())) {
						String id = xmlpull.nextText();
						int temp;
						try {
						temp = Integer.parseInt(id);
						} catch(Exception e){
							e.printStackTrace();
							// A non-numeric Id is stored as "0".
							temp = 0;
						}
						pb.setID(temp+"");
					} else if ("Count".equals(xmlpull.getName())) {
						// The text is read and discarded so that parsing moves past this element.
						xmlpull.nextText();
					}else if ("CoverPath".equals(xmlpull.getName())) {
						String cp = xmlpull.nextText();
						if (cp == null || cp.trim().length() == 0){
							cp = "http://"; // 处理空情况
						}
						pb.setUrlIcon(imageDomain + cp + "_" + ICON_WIDTH + "X"+ ICON_HEIGHT+".jpg");
						
					} else if ("imageUrl".equals(xmlpull.getName())) {
						String iu = xmlpull.nextText();
						if (iu == null || iu.trim().length() == 0)
							iu = "http://";
						pb.setUrlImage(iu);
					}
					break;

				case XmlPullParser.TEXT:
					xmlpull.getText();
					break;

				case XmlPullParser.END_TAG:

					if ("TopicItem".equals(xmlpull.getName())) {
						page.add(pb);
					} else if ("FaceTopic".equals(xmlpull.getName())) {
						// isAppend is captured now because it is cleared below on this thread
						// before the Runnable runs. The Runnable is posted before the message is
						// sent, so the list is updated before updateUI or the refresh runs.
						final boolean append = isAppend;
						handler.post(new Runnable() {
							public void run() {
								if (append) elements.addAll(page); else elements = page;
							}
						});
						if (!isAppend) {
							Message msg = Message.obtain();
							msg.obj = "complete";
							handler.sendMessage(msg);				
						} else {
							Message msg = Message.obtain();
							msg.obj = "isAppend";
							handler.sendMessage(msg);
							isAppend = false;
						}					
					} else if ("vod".equals(xmlpull.getName())) {
					} else if ("nexturl".equals(xmlpull.getName())) {
					}
					break;

				}
				// Any exception while handling an event sends "parser_error" and stops the loop.
				// Beans already collected in page are then never handed to the list.
				evenType = xmlpull.next();
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
				break;
			}
		}
	}

	// 将选中的头像结果回传上一级
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		// Only result code 10 is passed on; any other result leaves this activity open.
		if ( resultCode == 10 ){
			Bundle b = null;	
			byte[] avartar = null;
			String portraitId = "";

		    if ( data != null ){
				b = data.getExtras();
				if (b != null) {
					if (b.containsKey("avartar")){						
						avartar = b.getByteArray("avartar");
					}
					// 来源标示
					if (b.containsKey("fromServerThemeMore")){
						// The value is read and ignored; the forwarded bundle always carries true.
						b.getBoolean("fromServerThemeMore");
					}	
					if (b.containsKey("portraitId")){
						portraitId = b.getString("portraitId");
					}					
				}
			}
			Bundle bundle = new Bundle();
			bundle.putByteArray("avartar", avartar);
			bundle.putBoolean("fromServerThemeMore", true);
			bundle.putString("portraitId", portraitId);
			// The launching intent is reused, so its original extras (such as "name") go back
			// along with the new ones.
			intent.putExtras(bundle);
			intent.setAction(Integer.toString(10));
			// 设置返回结果
			setResult(10, intent);
			finish();			
		}
	}

	/**
	 * 滚动事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount; 
		
	}
	/**
	 * 状态事件
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
		// Requests the next page only when the last visible cell is the last item, scrolling has
		// stopped, more pages remain, and no append is pending. For example, with pageTotal 3 and
		// pageIndex 1, page 2 is requested.
		if(lastItem == ma.getCount() && scrollState == SCROLL_STATE_IDLE && this.pageIndex < this.pageTotal && !isAppend){
			
			isAppend = true;
            this.pageIndex++; 
            getList();
		}
	}
	
  
	/**
	 * MyAdapter内部类 
	 */
	public class MyAdapter extends BaseAdapter {

		/**
		 * Builds a fresh cell on every call (convertView is not reused): a 100x90 image above a
		 * single-line title.
		 */
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {			

			PortraitBean pb = elements.get(position);
	        
		    LinearLayout layout = new LinearLayout(context);
		    layout.setOrientation(LinearLayout.VERTICAL);
		    
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new GridView.LayoutParams(100, 90));
			iv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.portrait_default_big));// 默认图片，无须用户下载
			
			LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(100, 90); 
			lll.gravity = Gravity.CENTER;
			lll.topMargin = 5;
			lll.leftMargin = 10;			
			lll.rightMargin = 10;
			
			layout.addView(iv, lll);
			
			TextView tv = new TextView(PortraitSelectorTheme.this.context);			
			tv.setTextSize(13);	
			tv.setGravity(Gravity.CENTER_HORIZONTAL);//居中
			tv.setTextColor(Color.BLACK);
			tv.setText(pb.getTitle());
			tv.setMaxLines(1);
			tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
			
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(110, LinearLayout.LayoutParams.WRAP_CONTENT); 			
			ll.gravity = Gravity.CENTER ;
			ll.bottomMargin = 7;
			
			// 单个下载
			if ( pb.getUrlIcon() != null && pb.getUrlIcon().length() > 7 && pb.getUrlIcon().endsWith(".jpg")){				
			Drawable cachedImage = asyncImageLoader
					.loadDrawable(pb.getUrlIcon(),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(
										Drawable imageDrawable,
										String imageUrl) {
									                                   
									notifyDataSetChanged();
								}
							});
			if (cachedImage == null) {
				iv.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.portrait_default_big));
			} else {
				iv.setBackgroundDrawable(cachedImage);
			}
			}			
			layout.addView(tv, ll);
			
			// Frames the cell whose index was stored by the item click listener.
			if (selected == position){
				layout.setBackgroundResource(R.drawable.portrait_selected_frame);				
			}			
			return layout;
		}

		public final int getCount() {
			return elements.size();
		}

		public final Object getItem(int position) {
			return elements.get(position);
		}

		public final long getItemId(int position) {
			// The position serves as the id, since beans have no numeric id here.
			return position;
		}

	}

	
}
