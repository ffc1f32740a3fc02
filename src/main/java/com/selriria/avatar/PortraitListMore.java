/*
 * PortraitListMore is an activity that shows the portraits of one topic in a grid and loads them
 * page by page as XML. onCreate reads topic_id, wires grid selection, scroll paging, and the back
 * and use buttons, builds the UI-thread handler, and then requests page 1. startGetData runs each
 * request on a new thread and sends "connecting" before passing the response to ReadXmlByPull.
 * That parser fills a PortraitBean for each PortraitItem, posts a runnable that sets or extends
 * elements, and sends "complete". The worker thread writes pageIndex, pageTotal, totalNums and
 * isAppend, and the UI thread reads them; elements itself changes only on the UI thread.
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
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;

/**
 * 头像分类列表 
 */
public class PortraitListMore extends Activity {

	/**
	 * Set from RowCount; the use button checks whether it is zero.
	 */
	private int totalNums = 0;
	private String[] imagename = { "张小明", "李小华", "王小丽", "\u4e2d\u7f61\u4eba\u6c11", "你在休息吗?" };
	MyAdapter ma;
	GridView mGrid;
	TextView nums;
	ArrayList<PortraitBean> elements = null;
	Handler handler = null;

	ProgressDialog dialog;
	private AsyncImageLoader asyncImageLoader;
	int topic_id = -1;
	/**
	 * Static, so it is shared by every instance; onCreate resets it to -1 so no cell starts
	 * highlighted.
	 */
	private static int selected = -1; 
	Intent intent;
	Context context;
	private boolean isconnecting;
	public String urlImageDomain;
	private String totalPage = "";
	
	/**
	 * Computed from RowCount; with 0 pages the scroll listener never loads more.
	 */
	public int pageTotal = 0;
	public int pageSize = 60;
	/**
	 * Pages are 1-based and the server is asked for pageSize items per page.
	 */
	public int pageIndex = 1;
	/**
	 * Width and height go into the icon URL suffix, giving "_100X100.jpg".
	 */
	public int ICON_WIDTH = 100;
	public int ICON_HEIGHT = 100;
	
	/**
	 * One past the last visible cell; it equals the item count when the end of the grid is
	 * visible.
	 */
	int lastItem = 0;
	
	/**
	 * True while a next-page request is running; the scroll listener starts none while it is set.
	 */
	public boolean isAppend = false;
	
	private String urlPre;
	private String urlNext;
	private PortraitBean[] pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.portraitlistmore);
		
		selected = -1;

		if (asyncImageLoader == null)
			asyncImageLoader = new AsyncImageLoader();

		intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null && b.containsKey("topic_id")) {
			topic_id = b.getInt("topic_id");
		}

		context = this.getApplicationContext();
		nums = (TextView) findViewById(R.id.nums);
		nums.setText("总数:" + totalNums + "个");
		nums.setVisibility(View.GONE);

		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Redraws the grid so getView moves the selection frame to this position.
				selected = position;
				ma.notifyDataSetChanged();
			}

		});
		mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads only at the end of the grid, while
				// pages remain and no append is running. isAppend is set first so further idle
				// events do not start a second request; the parser clears it.
				if (lastItem == ma.getCount() && scrollState == SCROLL_STATE_IDLE
						&& pageIndex < pageTotal && isAppend == false) {
					isAppend = true;
					pageIndex++;
					getList();
				}
			}

		});
		ImageButton ib_back = (ImageButton) findViewById(R.id.back);
		ib_back.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}
				return false;
			}
		});
		
		ImageButton ib_use = (ImageButton) findViewById(R.id.btn_use);
		ib_use.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// totalNums is an int, so its string form is never empty, and this test
					// amounts to totalNums == 0.
					if("0".equals((totalNums +"").trim()) || (totalNums +"").trim().length() == 0){
						new AlertDialog.Builder(PortraitListMore.this)
						.setTitle("提示")
						.setIcon(R.drawable.icon)
						.setMessage("当前主题没有头像!")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).create().show();
					}else{
						Intent intent = new Intent(PortraitListMore.this,
								PortraitUseRange.class);
						Bundle bundle = new Bundle();
						// topic_id is sent as a string, and -1 when none was passed in.
						bundle.putString("topic_id", topic_id + "");
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				}
				return false;
			}
		});

		// The handler is created on the UI thread, so its messages and posted runnables run there.
		// getList comes after it because the worker sends to it at once.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A screen that was left shows and dismisses no dialog.
				if (isFinishing())
					return;
				// Every command is a String in obj.
				String m = (String) msg.obj;
				if ("complete".equals(m)) {
					updateUI();
				}
				else if ("connecting".equals(m)) {
					// Shown for every request, appends included, and can be cancelled.
					dialog = ProgressDialog.show(PortraitListMore.this,
							"提示", "正在连网...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				}
				else if("isAppend".equals(m)){
					ma.notifyDataSetChanged();
					dialog.dismiss();
				}
				else if ("parser_error".equals(m)){
					dialog.dismiss();
					new AlertDialog.Builder(PortraitListMore.this)
					.setTitle("提示")
					.setIcon(R.drawable.icon)
					.setMessage("xml解析失败!")
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).create().show();
				}
				else if ("net_error".equals(m)){
					dialog.dismiss();
					new AlertDialog.Builder(PortraitListMore.this)
					.setTitle("提示")
					.setIcon(R.drawable.icon)
					.setMessage("网络错误,请重试!")
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// After a network error, pressing OK closes the screen.
									finish();
								}
							}).create().show();
				}

			}
		};
		getList();
	}

	private void getList() {
		// Always a GET for the current pageSize, pageIndex and topic_id.
		startGetData(Util.getUrlPortraitListMore(pageSize + "", pageIndex
				+ "", topic_id + ""), "GET");
	}

	private void updateUI() {
		// The "connecting" message came earlier from the same thread, so the dialog already exists
		// here.
		dialog.dismiss();
		if (ma == null) {
			// The first completed page creates the adapter and shows the count; later pages only
			// refresh it.
			ma = new MyAdapter();
			mGrid.setAdapter(ma);
			nums.setVisibility(View.VISIBLE);
		} else {
			ma.notifyDataSetChanged();
		}
		nums.setText("总数:" + totalNums + "个");
	}
	
	public void onDestroy(){
		super.onDestroy();
		// With the loader set to null, getView skips loading icons.
		AsyncImageLoader.cancel();
		asyncImageLoader = null;
	}
	
	// ===========数据处理模块=============
	/**
	 * 获取列表的选取
	 */
	public void startGetData(final String url, final String m) {

		new Thread(new Runnable() {
			public void run() {
				// Sent first, so the dialog exists before any later message tries to dismiss it,
				// because one thread's messages to a handler run in order.
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);

				InputStream in = null;
				InputStream is = null;
				boolean isDouble = false;
				HttpClient httpClient = null;

				try {
					boolean debug = Const.debug;
					isconnecting = true;

					int timeoutSocket = Const.timeoutSocket;
					HttpParams httpParameters = new BasicHttpParams();

					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutSocket);
					httpClient = new DefaultHttpClient(
							httpParameters);
					HttpResponse response;

					// "GET".endsWith(m) holds for "GET"; other values of m such as "POST" take the
					// POST branch.
					if ("GET".endsWith(m)) {
						HttpGet method = new HttpGet(new URI(url));
						response = httpClient.execute(method);
					} else {
						HttpPost http_post = new HttpPost(new URI(url));

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("keywords", ""));
						http_post.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));

						// This POST uses a new client built without the timeout parameters.
						response = new DefaultHttpClient().execute(http_post);
					}

					// 获取响应entity
					HttpEntity httpEntity = response.getEntity();

					is = httpEntity.getContent();

					ReadXmlByPull(is);

				} catch (Exception e) {
					// Undoes the page step so the failed page is asked for again at the next
					// scroll to the end.
					if (isAppend) {
						isAppend = false;
						pageIndex--;
					}
					Message msg2 = Message.obtain();
					msg2.obj = "net_error";
					handler.sendMessage(msg2);
					e.printStackTrace();
				} finally { // 最后要关闭连接释放资源
					try {
						if (is != null) {
							is.close();
						}
						if (isDouble) {
							in.close();
						}
						if (httpClient != null) {
							// Releases the connections held by the client built above.
							httpClient.getConnectionManager().shutdown();
						}
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * 实现将解析的数据放到实体类当中
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");

		int eventCode = xmlpull.getEventType();

		// A local that hides the pb field; it holds the item being read.
		PortraitBean pb = null;
		final ArrayList<PortraitBean> page = new ArrayList<PortraitBean>();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			try {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT: // 文档开始事件,可以进行数据初始化处理
					break;
				case XmlPullParser.START_TAG: // 开始元素事件
					if ("TopicPortrait".equals(xmlpull.getName())) {
						// The portraits are read into page. The UI thread makes it the list on the
						// first page and adds it to the list on appended pages.
					} else if ("RowCount".equals(xmlpull.getName())) {
						// nextText returns the element's text and moves to its end tag.
						String _total = xmlpull.nextText();
						String _totalNums;
						try {
							if (_total != null && _total.trim().length() != 0) {
								_totalNums = _total;
							} else {
								_totalNums = "0";
							}
							totalNums = Integer.parseInt(_totalNums);
							// For example, 125 items at 60 per page leave 5, giving 2 + 1 = 3
							// pages; 120 items give exactly 2.
							int num = totalNums % pageSize;
							pageTotal = num == 0 ? (totalNums / pageSize)
									: (totalNums / pageSize) + 1;
		
						} catch (Exception e) {
							// A RowCount that is not a number gives zero items and zero pages.
							totalNums = 0;
							pageTotal = 0;
						}
					} else if ("ImageDomain".equals(xmlpull.getName())) {
						// Must come before the PortraitPath elements, which build their URLs from
						// it.
						urlImageDomain = xmlpull.nextText();
	
					} else if ("PortraitItem".equals(xmlpull.getName())) {
						// Id, TopicId, Tag and PortraitPath write to this bean; before the first
						// PortraitItem, pb is null and the exception ends parsing with
						// parser_error.
						pb = new PortraitBean();
					} else if ("Id".equals(xmlpull.getName())) {
						String Id = xmlpull.nextText();
						// An empty Id becomes "0".
						pb.setID(Id != null && Id.trim().length() != 0 ? Id : "0");
					} else if ("TopicId".equals(xmlpull.getName())) {
						String TopicId = xmlpull.nextText();
						pb.setParentID(TopicId != null
								&& TopicId.trim().length() != 0 ? TopicId : "0");
					} else if ("Tag".equals(xmlpull.getName())) {
						String title = xmlpull.nextText();
						pb.setTitle(title != null && title.trim().length() != 0 ? title
								: "未标题");
					} else if ("PortraitPath".equals(xmlpull.getName())) {
						String icon_url = xmlpull.nextText();
						// A placeholder until getView gets the downloaded image.
						pb.setIcon(getResources().getDrawable(R.drawable.portrait_default_big));
						// The result is the domain plus the path plus "_100X100.jpg", which passes
						// the ".jpg" test in getView.
						pb.setUrlIcon(urlImageDomain + icon_url + "_"
								+ ICON_WIDTH + "X" + ICON_HEIGHT + ".jpg");
					}
					break;
				case XmlPullParser.END_TAG: // 结束元素事件
					if ("PortraitItem".equals(xmlpull.getName())) {
						page.add(pb);
					} else if ("TopicPortrait".equals(xmlpull.getName())) {
						// isAppend is copied now because it is cleared below, before the posted
						// runnable runs.
						final boolean append = isAppend;
						// Posted before "complete", so updateUI already sees the new or extended
						// list.
						handler.post(new Runnable() {
							public void run() {
								if (append) {
									elements.addAll(page);
								} else {
									elements = page;
								}
							}
						});
						if(isAppend){
							isAppend = false;
						}
						Message msg = Message.obtain();
						msg.obj = "complete";
						handler.sendMessage(msg);
					}
					break;
				case XmlPullParser.TEXT: // 文本事件
					// Text is read only through nextText above; this value is discarded.
					xmlpull.getText(); // 当前接触到的文本信息
					break;
				}
				eventCode = xmlpull.next(); // 转到下一个事件
			} catch (Exception e) {
				e.printStackTrace();
				// The page that failed is asked for again at the next scroll to the end.
				if(isAppend){
					isAppend = false;
					pageIndex--;
				}
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
				// This break is outside the switch, so it ends the while loop and parsing stops.
				break;
			}
		}
	}
	

	/**
	 * 结果列表中每一行的显示
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			// elements is set before the adapter exists, because updateUI creates the adapter only
			// after a page is posted.
			return elements.size();
		}

		@Override
		public final Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * These fields are replaced on every getView call.
		 */
		LinearLayout layout = null;
		ImageView iv = null;
		TextView tv = null;

		public View getView(int position, View convertView, ViewGroup parent) {
			final PortraitBean pb = elements.get(position);

			// convertView is ignored, so every cell is built fresh.
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			iv = new ImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(100, 90));
			// Shows the bean's current icon: the placeholder, or an image a previous call stored.
			iv.setBackgroundDrawable(pb.getIcon());

			LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(100,
					90);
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

			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(110,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.gravity = Gravity.CENTER;
			ll.bottomMargin = 7;
			layout.addView(tv, ll);

			// Only URLs longer than 7 characters that end in ".jpg" are loaded.
			if (pb.getUrlIcon() != null && pb.getUrlIcon().length() > 7
					&& pb.getUrlIcon().endsWith(".jpg")) {
				Drawable cachedImage = null;
				
				if (asyncImageLoader != null) {
					cachedImage = asyncImageLoader.loadDrawable(pb.getUrlIcon(),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									// Refreshes the whole grid so getView runs again and asks the
									// loader for this URL once more.
									MyAdapter.this.notifyDataSetChanged();
									pb.setUpdated(true);
								}
							});
				}
				if (cachedImage == null) {
					iv.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.portrait_default_big));
				} else {
					// Stored on the bean so the next getView shows it at once.
					pb.setIcon(cachedImage);
					iv.setBackgroundDrawable(cachedImage);
				}
			} 

			// Only the cell at the selected position gets the frame.
			if (selected == position) {
				layout
						.setBackgroundResource(R.drawable.portrait_selected_frame);
			}
			return layout;

		}
	}

}
