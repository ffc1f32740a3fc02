/*
 * Shows a grid of portrait images that a server lists as XML, fetched a page at a time, and
 * returns the chosen portrait's JPEG bytes and id to the calling activity. onCreate reads the
 * extras, wires the grid, back and refresh buttons, builds the UI-thread handler and then asks for
 * the first page. startGetData downloads on a new thread and passes the stream to ReadXmlByPull,
 * which fills a page list and the paging fields and then reports status strings to the handler. A
 * first or refreshed page replaces the adapter's list and rebuilds the grid, and a later page is
 * appended. Scrolling to the end while idle requests the next page. The threads share elements,
 * isAppend, pageIndex and the progress dialog field.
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

import java.io.ByteArrayOutputStream;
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

public class PortraitSelectorStore extends Activity implements
		AbsListView.OnScrollListener {

	/**
	 * Grid position of the highlighted cell, also used as the index into elements when the user
	 * confirms; -1 means none. It is static, so onCreate resets it to clear a value left by an
	 * earlier instance.
	 */
	private static int selected = -1;
	GridView mGrid;
	MyAdapter ma;
	String acount;
	Context context;
	public String urlImageDomain;
	ProgressDialog dialog;
	Intent intent;

	TextView nums;
	private PortraitBean pb[];

	// 请求网络状态
	private boolean isconnecting;
	
	private String urlNext;
	private String urlPre;
	private String totalPage = "";

	// 网络
	Handler handler = null;

	// 内容集合
	ArrayList<PortraitBean> elements = null;
	// 创建一个异步图像加载类，提供在listview中使用
	private AsyncImageLoader asyncImageLoader;

	private String imagename[] = { "张建国", "张建华", "李秀兰", "\u4e2d\u7f61\u4eba\u6c11", "你在休息吗?" };
	String name = null;
	public String topic_id;
	public int total;
	/**
	 * Number of pages, derived from RowCount and pageSize in ReadXmlByPull; pageIndex is the
	 * 1-based page last requested.
	 */
	public int pageTotal = 0;
	public int pageSize = 40;
	public int pageIndex = 1;
	/**
	 * These sizes go into each image URL as a suffix, so 100 and 100 give "_100X100.jpg".
	 */
	public int ICON_WIDTH = 100;
	public int ICON_HEIGHT = 100;

	/**
	 * Index one past the last visible cell, kept by onScroll for the end-of-list check.
	 */
	int lastItem = 0;
	/**
	 * True while a next-page request is in flight; it blocks further scroll loads and tells the
	 * parser to append instead of replace.
	 */
	private boolean isAppend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.portraitselectorstore);
		selected = -1;
		isAppend = false;

		nums = (TextView) this.findViewById(R.id.nums);
		// total is still 0 here, so the counter stays hidden until updateUI fills it after the
		// first page.
		nums.setText("总数:" + total + "个");
		nums.setVisibility(View.GONE);
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
		boolean isTheme = false;
		intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null && b.containsKey("name")) {
				name = b.getString("name");
			}
			if (b != null && b.containsKey("acount")) {
				acount = b.getString("acount");
			}
			if (b != null && b.containsKey("isTheme")) {
				isTheme = b.getBoolean("isTheme");
			}
			if (b != null && b.containsKey("isTheme")) {
				isTheme = b.getBoolean("isTheme");
			}
			if (isTheme) {
				if (b != null && b.containsKey("isTheme")) {
					b.getString("url");
				}
			}
			if (isTheme) {
				if (b != null && b.containsKey("topic_id")) {
					topic_id = b.getString("topic_id");
				}
			}
		}
		if (name != null) {
			TextView title = (TextView) this.findViewById(R.id.title);
			title.setText(name);
		}
		context = this.getApplicationContext();
		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setOnScrollListener(this);
		// In theme mode the grid is stretched to fill its parent.
		if (isTheme) {
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mGrid.setLayoutParams(ll);
		}

		// 点击头像后确认是否设为联系人头像
		this.mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Recording the position and redrawing lets getView draw the selection frame on
				// this cell before the dialog asks for confirmation.
				selected = position;
				ma.notifyDataSetChanged();
				new AlertDialog.Builder(PortraitSelectorStore.this)
						.setTitle("提示")
						.setIcon(R.drawable.icon)
						.setMessage("将当前图片设置为联系人头像？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										try {

											// Uses the static selected position, so it reads the
											// bean under the cell that was tapped last.
											PortraitBean pb = elements
													.get(selected);

											BitmapDrawable bm = (BitmapDrawable) pb
													.getIcon();
											// The icon stays null until the cell's image has
											// arrived, or when its URL did not pass the .jpg check.
											if (bm == null) {
												new AlertDialog.Builder(
														PortraitSelectorStore.this)
														.setTitle("提示")
														.setIcon(
																R.drawable.icon)
														.setMessage("头像图片未下载完成!")
														.setPositiveButton(
																android.R.string.ok,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																	}
																}).create()
														.show();
											} else {
												// The icon is re-encoded as JPEG at quality 100, and
												// the bytes become the result payload.
												Bitmap bitmap = bm.getBitmap();
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												bitmap.compress(
														Bitmap.CompressFormat.JPEG,
														100, baos);
												byte avartar[] = baos
														.toByteArray();
												Log.e("PortraitSelectorStore",
														"pb.getID="
																+ pb.getID());
												baos.close();

												// Result extras: the image bytes under "avartar", a
												// flag marking this source, and the portrait id.
												Bundle bundle = new Bundle();
												bundle.putByteArray("avartar",
														avartar);
												bundle.putBoolean(
														"fromServerThemeMore",
														true);
												bundle.putString("portraitId",
														pb.getID());
												intent.putExtras(bundle);
												// Result code 10 is set, and the same number is
												// written as the intent action, before finishing.
												PortraitSelectorStore.this
														.setResult(10, intent);
												intent.setAction(Integer
														.toString(10));
												PortraitSelectorStore.this
														.finish();
											}
										} catch (Exception e) {
											Log.e("PortraitSelectorStore",
													"error=" + e.toString());
											e.printStackTrace();
										}
									}

								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

									}

								}).create().show();
			}

		});

		ImageButton ib_back = (ImageButton) this.findViewById(R.id.back);
		ib_back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View view, final MotionEvent event) {
				// The page closes on the finger lift, not the press; returning false leaves the
				// event to the button's own handling.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					// 抬起时关闭页面
					if (event.getAction() == MotionEvent.ACTION_UP) {
						PortraitSelectorStore.this.finish();
					}
				}
				return false;
			}

		});

		ImageButton btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Refresh starts on the press, not the lift.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					// Refresh reloads from the first page, which replaces the grid; scrolling
					// appends the later ones again.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						pageIndex = 1;
						startGetData(Util
								.getUrlMobileGetSharePortraits(pageIndex+""), "GET");
					}
				}
				return false;
			}
		});

		// 网络
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The message object is a status string: "connecting", "complete", "isAppend",
				// "net_error" or "parser_error".
				String m = (String) msg.obj;
				// A next page that failed is asked for again at the next scroll to the end.
				if (isAppend && ("net_error".equals(m) || "parser_error".equals(m))) {
					isAppend = false;
					pageIndex--;
				}
				if ("complete".equals(m)) { // 返回成功
					updateUI();
				} else if ("connecting".equals(m)) {
					// The dialog is kept in a field so the later status branches can dismiss it.
					dialog = ProgressDialog.show(PortraitSelectorStore.this,
							"提示", "正在连网...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("isAppend".equals(m)) {
					ma.notifyDataSetChanged();// 更新列表
					dialog.dismiss();
				} else if ("net_error".equals(m)) { // 连网失败
					dialog.dismiss();
					new AlertDialog.Builder(PortraitSelectorStore.this)
							.setTitle("提示").setIcon(R.drawable.icon)
							.setMessage("连网失败!")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create().show();

				} else if ("parser_error".equals(m)) {
					dialog.dismiss();
					new AlertDialog.Builder(PortraitSelectorStore.this)
							.setTitle("提示").setIcon(R.drawable.icon)
							.setMessage("解析错误，请重试!")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create().show();

				}else if ("isAppend".equals(m)) {
					ma.notifyDataSetChanged();// 更新列表
					dialog.dismiss();
				}
			}

		};

		// Loads page 1, because pageIndex starts at 1.
		getList();

	}
	/**
	 * 获取当前页的头像数据
	 */
	public void getList(){
		// Passes the page number to Util as a string, so page 2 is requested as "2".
		startGetData(Util.getUrlMobileGetSharePortraits(pageIndex+""), "GET");	
	}

	/**
	 * A fresh adapter makes the grid reread elements from its start, so a refreshed first page
	 * replaces what was shown, and the total becomes visible.
	 */
	private void updateUI() {
		dialog.dismiss();
		ma = new MyAdapter();
		// GridView加载头像
		this.mGrid.setAdapter(ma);
		nums.setVisibility(View.VISIBLE);
		nums.setText("总数:" + total + "个");
	}

	public void startGetData(final String url,final String requestMethod ){   
	    
		// Each call starts its own thread and client, so one HttpClient is not shared between
		// requests.
		new Thread(new Runnable(){   
      public void run(){   
      	// "connecting" is sent before any network work, so the progress dialog is up before a
      	// later status dismisses it.
      	Message msg = Message.obtain();
      	msg.obj = "connecting";
  		  handler.sendMessage(msg);
          InputStream is = null;
          InputStream in = null;
          boolean debug= Const.debug;
          try {   
			 isconnecting = true;
              // Only the connection timeout comes from Const; the GET client gets it, while the
              // POST branch builds a client without these parameters.
              int timeoutSocket = Const.timeoutSocket;
				   
  	        HttpParams httpParameters = new BasicHttpParams();  
  	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket); 
          	HttpClient httpClient = new DefaultHttpClient(httpParameters); 
          	HttpResponse response;
          	if("GET".endsWith(requestMethod)){
          		HttpGet method= new HttpGet(new URI(url));   
              response= httpClient.execute(method);   
          	}else{
          		// The POST branch sends one form field, "keywords", with an empty value, UTF-8
          		// encoded.
          		HttpPost http_post = new HttpPost(new URI(url));
          		List params = new ArrayList();
                  params.add(new BasicNameValuePair("keywords", ""));
                http_post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
            	HttpClient httpclient = new DefaultHttpClient();
                response = httpclient.execute(http_post);
          	} 
          	HttpEntity httpEntity =response.getEntity();   
              is = httpEntity.getContent();
              // Parsing runs on this thread, so "complete" or "isAppend" is sent only after the
              // whole document is read.
              ReadXmlByPull(is);
  		} catch (Exception e) {
			// Any exception from the request or from ReadXmlByPull ends up here and is reported as
			// "net_error".
			msg = Message.obtain();
  			msg.obj = "net_error";
  		    handler.sendMessage(msg);
  			e.printStackTrace();
		}   finally {
            // Closing happens whether or not the request succeeded; a failing close is ignored.
            try {
                if (is != null)
                    is.close();
                if (in != null)
                	in.close();
            } catch (Exception e) {}
        }
      }   
  }).start();   
} 
	/**
	 * Reads the portrait list with a pull parser on the download thread into a page of its own and
	 * the paging fields, then hands the page to the UI thread and tells the handler to rebuild or
	 * refresh the grid.
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		XmlPullParser xmlpull = Xml.newPullParser();
		// 获取xml文件的解析源
		xmlpull.setInput(inputStream, "utf-8");
		// The loop walks the pull events one by one until END_DOCUMENT, acting on start and end
		// tags by name.
		int eventCode = xmlpull.getEventType();
		PortraitBean pb = null;
		String value = null;
		final ArrayList<PortraitBean> page = new ArrayList<PortraitBean>();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:

				if ("TopicPortrait".equals(xmlpull.getName())) {
					// The page is filled here; the list the adapter reads changes only on the UI
					// thread, where a first or refreshed page replaces it and an appended one adds to it.
				} else if ("RowCount".equals(xmlpull.getName())) {
					// An empty or missing count becomes "0", and text that fails to parse leaves
					// rowCount at 0, so the total shows 0 and no further pages load.
					String s_rowCount = xmlpull.nextText();
					
					if(s_rowCount==null||s_rowCount.trim().length() == 0){
						s_rowCount = "0";
					}
					int rowCount = 0;
					try {
						rowCount = Integer.parseInt(s_rowCount);
					} catch (Exception e1) {

					}
					total = rowCount;
					try {
						
						// Rounds up: 85 rows with pageSize 40 leave 5, so pageTotal is 85/40+1 =
						// 3, while 80 rows leave 0 and give 2.
						int leave = rowCount % pageSize;
						// 如果刚好整除页大小，就不＋1了
						if (leave == 0) {
							pageTotal = rowCount / pageSize;
						} else {
							pageTotal = rowCount / pageSize + 1;
						}
					} catch (Exception e) {
						pageTotal = 0;
					}
				}else if ("ImageDomain".equals(xmlpull.getName())) {
					// The domain is stored when its tag is read, so it must come before the
					// PortraitPath tags that are prefixed with it.
					urlImageDomain = xmlpull.nextText();
				}
				else if ("PortraitItem".equals(xmlpull.getName())) {
					// Id, Tag and PortraitPath write into the bean opened by the latest
					// PortraitItem.
					pb = new PortraitBean();

				} else if ("Id".equals(xmlpull.getName())) {
					value = xmlpull.nextText();
					pb.setID(value);
				} else if ("ProjectId".equals(xmlpull.getName())) {
					value = xmlpull.nextText();
				} else if ("Tag".equals(xmlpull.getName())) {
					value = xmlpull.nextText();
					// An empty tag becomes the default title, so every cell has text.
					if (value == null || value.trim().length() == 0) {
						value = "未标题";
					}
					pb.setTitle(value);
				} else if ("PortraitPath".equals(xmlpull.getName())) {
					value = xmlpull.nextText();
					// With domain "D" and path "p/x", the icon URL is "Dp/x_100X100.jpg", which
					// passes getView's .jpg check.
					pb.setUrlIcon(urlImageDomain
							+ value
							+ "_"
							+ ICON_WIDTH
							+ "X"
							+ ICON_HEIGHT +".jpg");
				} 
				break;
			case XmlPullParser.END_TAG:
				if ("PortraitItem".equals(xmlpull.getName())) {
					page.add(pb);
				} else if ("TopicPortrait".equals(xmlpull.getName())) {
					// The flag is copied before it is cleared below, so the posted runnable keeps
					// this request's mode.
					final boolean append = isAppend;
					// This runnable is queued before the status message, so elements is replaced
					// or extended before updateUI or notifyDataSetChanged runs.
					handler.post(new Runnable() {
						public void run() {
							if (append) elements.addAll(page); else elements = page;
						}
					});
					if (!isAppend) {
						Message msg = Message.obtain();
						msg.obj = "complete";
						handler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
						msg.obj = "isAppend";
						handler.sendMessage(msg);
						// Clearing the flag lets the next scroll to the end request another page.
						isAppend = false;
					
					}
				}
			
				else if ("vod".equals(xmlpull.getName())) {

				} else if ("nexturl".equals(xmlpull.getName())) {

				}
				break;
			case XmlPullParser.TEXT:
				value = xmlpull.getText();
				break;
			}

			eventCode = xmlpull.next();
		}

	}

	public class MyAdapter extends BaseAdapter {

		/**
		 * Count, items and ids all read elements directly; the id of a cell is its position.
		 */
		public final int getCount() {
			return elements.size();
		}

		public final Object getItem(int position) {
			return elements.get(position);
		}

		public final long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// A new cell layout is built on every call, and convertView is not reused.
			final PortraitBean pb = elements.get(position);
			LinearLayout layout = new LinearLayout(
					PortraitSelectorStore.this.context);
			layout.setOrientation(LinearLayout.VERTICAL);

			ImageView iv = new ImageView(PortraitSelectorStore.this.context);
			iv.setTag("icon");
			// The image is 100 by 90 pixels, centred with side margins, above a one-line title cut
			// off with an ellipsis.
			iv.setLayoutParams(new AbsListView.LayoutParams(100, 90));
			iv.setBackgroundDrawable(pb.getIcon());
			LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(100,
					90);
			lll.gravity = Gravity.CENTER;
			lll.topMargin = 5;
			lll.leftMargin = 10;
			lll.rightMargin = 10;
			layout.addView(iv, lll);

			TextView tv = new TextView(PortraitSelectorStore.this.context);
			tv.setTag("title");
			tv.setTextSize(13);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(Color.BLACK);
			tv.setText(pb.getTitle());
			tv.setMaxLines(1);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(110,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.CENTER;
			ll.bottomMargin = 7;

			// Only URLs longer than 7 characters that end in ".jpg" are loaded; any other cell
			// keeps the bean's current icon as its background.
			if (pb.getUrlIcon() != null && pb.getUrlIcon().length() > 7
					&& pb.getUrlIcon().endsWith(".jpg")) {
				// When no drawable comes back, the cell shows the default portrait; the callback
				// redraws the grid, so this call runs again and can then store the drawable in the
				// bean, which the confirm step needs.
				Drawable cachedImage = asyncImageLoader.loadDrawable(
						pb.getUrlIcon(), new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								MyAdapter.this.notifyDataSetChanged();
								pb.setUpdated(true);
							}
						});
				if (cachedImage == null) {
					iv.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.portrait_default_big));
				} else {
					iv.setBackgroundDrawable(cachedImage);
					pb.setIcon(cachedImage);
				}
			}

			layout.addView(tv, ll);
			// Only the cell at the static selected position gets the selection frame.
			if (selected == position)
				layout.setBackgroundResource(R.drawable.portrait_selected_frame);

			return layout;
		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后一项显示出来没有
		lastItem = firstVisibleItem + visibleItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 如果最后一项显示出来了并且滚动已停止也不是处在新追加的状态，那么就进行追加
		if (lastItem == ma.getCount() && scrollState == SCROLL_STATE_IDLE
				&& pageIndex < pageTotal && !isAppend) {
			// 若要加载的分页小于最大的分页，说明可以加载数据
			isAppend = true;
			pageIndex++;
			getList();
		}
	}

}
