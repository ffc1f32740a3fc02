/*
 * Runs the account activation screen: the user types the code received for the registered mobile
 * number, and a background thread sends it to the verification URL and parses the XML reply. The
 * worker thread never touches views. It posts string messages ("connecting", "complete",
 * "verify_failure", "parser_error", "net_error") to the main-thread handler, which owns the
 * progress dialog and every alert. On success the handler saves the mobile and password as the
 * login credentials and finishes with result code 10. Description is shared between the threads:
 * the parser writes it and the handler shows it.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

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
 * 注册激活页面
 */
public class RegVerify extends Activity{
	String url;
	Handler handler=null;
	int id = 0;
	public ArrayList<ListElement> elements = new ArrayList<ListElement>();
	public int selected = 0;
	private boolean isAppend = false; 
	public String total;
	public String nextPage;
	private boolean isSearch = false;
	/**
	 * Text shown by both the success and the failure alerts. It starts as the default failure
	 * message and is replaced when the reply holds a Description element, so a reply without one
	 * shows this default even on success.
	 */
	String Description = "激活失败!";
	ImageButton btn_portrait_config;
	Runnable mUpdateResults;
	Intent intent;
	private String key; 
	/**
	 * Created by the "connecting" message and dismissed by every later result message; only the
	 * main-thread handler and onDestroy touch it.
	 */
	ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regverify);
		intent = getIntent();
		// When the static registration fields are empty, they are restored from the private "reg"
		// preferences, each defaulting to an empty string, so the label below and the verify URL
		// still have a mobile number.
		if(Reg._mobile ==null || Reg._mobile.trim().length()==0){
			try {
				SharedPreferences preferences = getSharedPreferences("reg", Context.MODE_PRIVATE);
				Reg._mobile = preferences.getString("mobile", "");
				Reg._password = preferences.getString("password", "");
				Reg._nickyname = preferences.getString("nickyname", "");
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		TextView mobile_reg = (TextView) findViewById(R.id.mobile_reg);
		mobile_reg.setText("您注册的手机号码是:"+Reg._mobile);
		ImageButton btn_mainmenu = (ImageButton) findViewById(R.id.btn_mainmenu);
		// All three buttons act only on ACTION_UP and return false, so the touch is not consumed
		// and the button keeps its normal pressed-state handling.
		btn_mainmenu.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
	
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					RegVerify.this.finish();
				}
				return false;
			}
		});
		final EditText num = (EditText) findViewById(R.id.num);
		// Runs on the main thread and handles messages in the order the worker sent them, so
		// "connecting" always creates the dialog before any message that dismisses it.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				String m = (String)msg.obj;
				if("complete".equals(m)){
					dialog.dismiss();
					// Saves the registered mobile as the login user with its password and save set
					// to true, but autologin set to false, so the login screen comes up pre-filled
					// without signing in by itself. Failures here are ignored and the success
					// dialog still shows.
					try {
						SharedPreferences shp = getSharedPreferences(Const.login_prefs,
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shp.edit();
						editor.putString("user", Reg._mobile);
						editor.putBoolean("save", true);
						editor.putString("password", Reg._password);
						editor.putBoolean("autologin", false);
						editor.commit();
					} catch (Exception e) {
					}
					// 已离开本页面时不再弹出对话框
					if(isFinishing()) return;
					// Confirming sets result code 10 before finishing, which tells the calling
					// activity that activation succeeded.
					new AlertDialog.Builder(RegVerify.this).setTitle("提示").setIcon(R.drawable.icon).setMessage(Description).setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									RegVerify.this.setResult(10, intent);
									RegVerify.this.finish();
								}
							}).create().show();
				}
				// A "complete" message also reaches this point, but none of the branches below
				// match it, so the only effect is the early return when the activity is already
				// closing.
				if(isFinishing()) return;
				if("verify_failure".equals(m)){
					dialog.dismiss();
					new AlertDialog.Builder(RegVerify.this).setTitle("提示").setIcon(R.drawable.icon).setMessage(Description).setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create().show();
				} else if("connecting".equals(m)){
					// Indeterminate and cancelable, so Back can close the dialog while the request
					// keeps running.
					dialog= ProgressDialog.show(RegVerify.this, "提示","正在连网...", true,true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if("isAppend".equals(m)){
					dialog.dismiss();
				} else if(("parser_error").equals(m)){
					dialog.dismiss();
					new AlertDialog.Builder(RegVerify.this).setTitle("提示").setIcon(R.drawable.icon).setMessage("xml解析失败!").setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create().show();
		} else if(("net_error").equals(m)){
			dialog.dismiss();
			new AlertDialog.Builder(RegVerify.this).setTitle("提示").setIcon(R.drawable.icon).setMessage("连网失败!").setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
		}
			}
		};
		ImageButton btn_ok = (ImageButton) findViewById(R.id.btn_ok);
		btn_ok.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
	
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					String tips = null;
					// The code is trimmed, so input made only of spaces counts as empty and gets
					// the prompt instead of a request.
					String _num = num.getText().toString().trim();
					if(_num.length()==0){
						 tips="请输入您的激活码!";
					}
					if(tips!=null){
						new AlertDialog.Builder(RegVerify.this).setTitle("提示").setIcon(R.drawable.icon).setMessage(tips).setPositiveButton(
								android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).create().show();
					} else {
						// The URL is built from the stored mobile and the typed code, then fetched
						// with GET, so the POST branch in startGetData is never used from this
						// screen.
						String url = Util.getUrlVerify(Reg._mobile,_num);
						startGetData(url, "GET");
					}
				}
				return false;
			}
		});
		ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
		btn_cancel.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
	
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					RegVerify.this.finish();
				}
				return false;
			}
		});
	}
	private void updateUI() {

		dialog.dismiss();
		
	}
	// 开始线程请求资源
	public void startGetData(final String url,final String m) {
		// Network and parsing run off the main thread; results come back only as handler messages.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Posted before any network work so the progress dialog is up before a result
				// message tries to dismiss it.
				Message msg = Message.obtain();
				msg.obj = "connecting";
				RegVerify.this.handler.sendMessage(msg);
				InputStream is = null;
				InputStream in = null;
				try {
					boolean debug = Const.debug;
					RegVerify.this.isconnecting = true;
					HttpResponse response = null;
					int timeoutSocket = Const.timeoutSocket;
					HttpParams httpParameters = new BasicHttpParams();
					// Only the connect timeout is set from Const.timeoutSocket; no read timeout is
					// configured here.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					try {
						// The GET branch is taken for m equal to "GET". Otherwise the request is a
						// POST whose only form field is keywords, set from key and encoded as
						// UTF-8.
						if ("GET".endsWith(m)) {
							HttpGet method = new HttpGet(new URI(url));
							response = httpClient.execute(method);
						} else {
							HttpPost http_post = new HttpPost(new URI(url));
							// 创建包含keywords的参数列表
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("keywords", RegVerify.this.key));
							// 编码,为http请求设置相关参数
							http_post.setEntity(new UrlEncodedFormEntity(params,
									HTTP.UTF_8));
							response = new DefaultHttpClient().execute(http_post);
						}
					} catch (SocketTimeoutException e) {
					} catch (Exception e) {
						e.printStackTrace();
					}

					is = response.getEntity().getContent();
					// The parser posts its own result message, so this method sends nothing after
					// a successful parse.
					ReadXmlByPull(is);

				} catch (Exception e) {
					Message msg2 = Message.obtain();
					msg2.obj = "net_error";
					RegVerify.this.handler.sendMessage(msg2);
					e.printStackTrace();
				} finally{
					// Closes the stream whatever the outcome; failures while closing are ignored.
					try {
						if(is!=null){
							is.close();
						}
						if(in!=null){
							in.close();	
						}
					} catch (Exception e1) {
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Pull-parses the reply and turns it into a handler message. Exceptions from setInput or
	 * getEventType propagate to startGetData, which reports them as "net_error".
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		ViewHolder vh = null;
		String code = null;
		List<ViewHolder> elements = new ArrayList<ViewHolder>();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			try {
				switch (eventCode) {
				//判断当前事件是否为开始事件
				case XmlPullParser.START_TAG:
					// Only the Code and Description elements are read. nextText consumes their
					// text, and for example a reply with Code 1 and Description "ok" leaves code =
					// "1" and Description = "ok".
					if ("Result".equals(xmlpull.getName()) == false) {
						if("Code".equals(xmlpull.getName())){
							code = xmlpull.nextText();
						} else if("Description".equals(xmlpull.getName())){
							Description = xmlpull.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("portrait".equals(xmlpull.getName())) {
						elements.add(vh);
					} else if ("Result".equals(xmlpull.getName())) {
						// Acts when Result closes: code "1" posts "complete" and code "0" posts
						// "verify_failure". Any other or missing code posts no message.
						if("1".equals(code)){
							Message msg = Message.obtain();
							msg.obj = "complete";
							handler.sendMessage(msg);
						} else if("0".equals(code)){
							Message msg = Message.obtain();
							msg.obj = "verify_failure";
							handler.sendMessage(msg);
						}
					} else if ("vod".equals(xmlpull.getName())) {
						// When isAppend is false, a closing vod element posts "complete";
						// otherwise it posts "isAppend", which only dismisses the dialog, and
						// clears the flag.
						if(!isAppend){
							Message msg = Message.obtain();
							msg.obj = "complete";
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.obj = "isAppend";
							handler.sendMessage(msg); 
							isAppend = false;
						}
					} else if ("nexturl".equals(xmlpull.getName())) {
					}
					break;
				case XmlPullParser.TEXT:
					String content = xmlpull.getText();
					break;
				}
				eventCode = xmlpull.next();// 进入下一个元素触发事件
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
				break;
			}
		}
		isSearch = false;
	}

	class ViewHolder {
		String iconUrl;
		ImageButton portrait; 
		TextView change_portrait;
		TextView del_mobile;
		TextView mail;
		String desc;
	}

	private boolean isconnecting;
	@Override
	protected void onDestroy() {
		// Dismisses a dialog that may still be showing so it does not outlive the destroyed
		// activity.
		if(dialog!=null) dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
}
