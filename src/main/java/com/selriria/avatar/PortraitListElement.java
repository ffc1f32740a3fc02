/*
 * PortraitListElement holds the data for one row of a portrait list (icon URL, URL, title, count,
 * id) and builds that row's view. getViewForListElement inflates a new layout, shows either what
 * AsyncImageLoader returns for urlIcon or a default icon, fills the title and count, and makes the
 * apply button open PortraitListMore through the owning PortraitList. updateImage downloads a
 * picture on its own thread and posts the view change to pl.handler. The iv field links the two:
 * each view build replaces it, and the posted runnable uses whichever view it points to when it
 * runs.
 */
package com.selriria.avatar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PortraitListElement implements ListElement {

	/**
	 * An empty string fails the length test in getViewForListElement, so the row shows the default
	 * icon.
	 */
	public String urlIcon = "";
	public String url = "";
	public String title;
	public String num;
	public int id = 0;
	/**
	 * Replaced on every getViewForListElement call, so a download started earlier lands on the
	 * newest row view.
	 */
	public ImageView iv;
	PortraitList pl;
	LinearLayout layout;
	private AsyncImageLoader asyncImageLoader;
	private boolean isconnecting;

	public PortraitListElement(PortraitList pl) {
		this.pl = pl;
		asyncImageLoader = new AsyncImageLoader();
	}

	public void setNum(String num) {
		this.num = num;
	}
	
	public String getNum(){
		return num;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String geturl() {
		return url;
	}

	public void setUrlIcon(String urlIcon) {
		this.urlIcon = urlIcon;
	}

	public String getUrlIcon() {
		return urlIcon;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTile(){
		return title;
	}

	public int getLayoutId() {
		return R.layout.portrait_list_item;
	}

	@Override
	public View getViewForListElement(LayoutInflater layoutInflater,
			Context context, View reuseView, int position) {
		// reuseView is ignored, so every call inflates a fresh row.
		layout = (LinearLayout) layoutInflater.inflate(getLayoutId(), null);

		// 设置icon路径
		// set icon url
		iv = (ImageView) layout.findViewById(R.id.image);
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}

		if (urlIcon != null && urlIcon.length() > 7) {
			Drawable cachedImage = null;
			// The callback does nothing, so the row uses only the drawable that loadDrawable
			// returns right away.
			cachedImage = asyncImageLoader.loadDrawable(urlIcon,
					new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
						}
					});
			// 失败了设备默认图片
			if (cachedImage == null) {
				iv.setBackgroundResource(R.drawable.icon_logo_default);
			}
			// 否则加载缓存或者网络图片
			else {
				iv.setBackgroundDrawable(cachedImage);
			}
		} else {
			iv.setBackgroundResource(R.drawable.icon_logo_default);
		}
		// Replaces the layout params from the XML with fixed 80 by 80 pixels.
		iv.setLayoutParams(new LinearLayout.LayoutParams(80, 80));

		TextView tv_title = (TextView) layout.findViewById(R.id.title);
		tv_title.setText(title);
		
		TextView tv_num = (TextView) layout.findViewById(R.id.num);
		// String concatenation turns a null num into the text "null".
		tv_num.setText("数量:" + num);
		

		ImageButton btn_apply = (ImageButton) layout.findViewById(R.id.btn_apply);
		btn_apply.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					// No extras are added, so PortraitListMore keeps its topic_id at -1.
					Intent myIntent = new Intent(pl,
							PortraitListMore.class);
					pl.startActivity(myIntent);
					
				}
				// Returning false leaves the touch unconsumed, so the button still gets its normal
				// press handling.
				return false;
			}
		});
		return layout;
	}

	public boolean isClickable() {
		return true;
	}

	public void onClick() {

	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getUrl() {
		return null;
	}

	public void updateImage(final String url, final int index_tag) {
		// urlIcon changes before the download starts, whether or not the download succeeds.
		urlIcon = url;

		new Thread(new Runnable() {
			public void run() {
				HttpResponse response = null;
				isconnecting = true;
				// Only the connection timeout is set from Const.timeoutSocket.
				int timeoutSocket=Const.timeoutSocket;
				
				HttpParams httpParameters = new BasicHttpParams();
				
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				try {
					HttpGet method = new HttpGet(new URI(url));
					response = httpClient.execute(method); // 获取响应实体
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 请求失败时没有响应
				if (response == null) {
					// With no response, the thread ends and iv keeps its current background.
					return;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream in = null;
				InputStream is = null;
				boolean isDouble = false;
				try {
					is = httpEntity.getContent();
					// decodeStream returns null for data it cannot decode, which the runnable
					// checks before using it.
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					// Sent to the list's handler, which runs it on the UI thread: the row built
					// last shows the picture.
					Message msg = Message.obtain(pl.handler, new Runnable() {
						public void run() {
							if (iv != null && bitmap != null) {
								iv.setBackgroundDrawable(new BitmapDrawable(bitmap));
							}
						}
					});
					// Because the Message has a callback, Handler runs the runnable instead of
					// handleMessage, so obj and arg1 only ride along.
					msg.obj = bitmap;
					msg.arg1 = index_tag;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null)
							is.close();
						if (isDouble)
							in.close();
					} catch (Exception e) {

					}
				}
			}

		}).start();
	}
	
	public String toString(){
		// Joins title, num and url with commas.
		return title + "," + num + "," + url;
	}
}
